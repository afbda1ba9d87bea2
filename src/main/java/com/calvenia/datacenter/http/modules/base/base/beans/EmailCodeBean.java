package com.calvenia.datacenter.http.modules.base.base.beans;

/**
 * Answer of /api/base/emailCode. No field is read.
 */
public class EmailCodeBean {
}
