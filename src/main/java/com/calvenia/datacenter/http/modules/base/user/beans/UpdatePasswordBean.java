package com.calvenia.datacenter.http.modules.base.user.beans;

/**
 * Answer of /api/user/updatePassword. No field is read.
 */
public class UpdatePasswordBean {
}
