/*
 * Service contract whose result only signals completion; DeviceIdsMapper, which follows it,
 * ignores the emitted value.
 */
package com.calvenia.centralhub.services;

import com.calvenia.core.Optional;

import io.reactivex.Single;

/**
 * Takes over the data of an earlier install; emits Optional.EMPTY once done.
 */
public interface IMigration {
	Single<Optional> migrate();
}
