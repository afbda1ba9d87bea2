package com.calvenia.datacenter.http.modules.base.base.beans;

/**
 * Answer of /api/base/activate. No field is read.
 */
public class ActivateBean {
}
