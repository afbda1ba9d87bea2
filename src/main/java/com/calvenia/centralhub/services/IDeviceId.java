/*
 * Service contract looked up through CentralHub. DeviceIdsMapper pairs getMachineCode with
 * getOAID.
 */
package com.calvenia.centralhub.services;

import io.reactivex.Single;

/**
 * Identifiers of this device: the advertising id (OAID) and the machine code sent with each
 * request.
 */
public interface IDeviceId {
	Single<String> getOAID();

	String getMachineCode();

	void setGuid(String guid);
}
