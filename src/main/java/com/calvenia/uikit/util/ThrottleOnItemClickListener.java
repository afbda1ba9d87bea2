/*
 * Single-method callback, usable as a lambda, that receives the position of the tapped item.
 */
package com.calvenia.uikit.util;

/**
 * Item click of a list dialog; which is the tapped position.
 */
public interface ThrottleOnItemClickListener {

    void onClick(int which);
}
