/*
 * Used as a flatMap function after the migration. It discards its input, fetches the OAID
 * asynchronously, pairs it with the machine code (read synchronously) in a two-element array, and
 * delivers the array on the main thread.
 */
package com.calvenia.common.services;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IDeviceId;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

/**
 * After the migration, reads the device ids for the request headers: {machine code, OAID}, each
 * empty when unknown.
 */
public final class DeviceIdsMapper implements Function {
	@Override
	public final SingleSource apply(Object migrationResult) {
		IDeviceId deviceId = CentralHub.getService(IDeviceId.class);
		// An OAID failure becomes "", so it does not fail the chain; the machine code is read only
		// once the OAID result arrives.
		return deviceId.getOAID()
				.onErrorReturnItem("")
				.map(oaid -> new Object[]{deviceId.getMachineCode(), oaid})
				.observeOn(AndroidSchedulers.mainThread());
	}
}
