/*
 * Service contract with a single asynchronous readiness signal for the headers that HttpBuilder
 * reads from DataCenter.
 */
package com.calvenia.centralhub.services;

import io.reactivex.Single;

/**
 * Emits TRUE once the device headers (machinecode, oaid) are in DataCenter.headers.
 */
public interface IHttpHeader {
	Single<Boolean> createHeaderSingle();
}
