package com.calvenia.datacenter.http.modules.base.base.beans;

/**
 * Answer of /api/base/phoneCode. No field is read.
 */
public class PhoneCodeBean {
}
