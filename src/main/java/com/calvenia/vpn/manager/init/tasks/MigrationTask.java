/*
 * Init step that runs the IMigration service and always lets init go on: migrate's result passes
 * through, and any error becomes a success.
 */
package com.calvenia.vpn.manager.init.tasks;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.centralhub.services.IMigration;
import com.calvenia.core.Optional;

import io.reactivex.Single;

import java.util.HashMap;

/**
 * 数据迁移任务
 */
public class MigrationTask extends Task {

    /**
     * Waits until the data migration is done, so the login step sees a migrated token and guest
     * flag. A migration error is logged and init goes on without the migrated data.
     */
    @Override
    public final Single execute(HashMap params) {
        // The error is logged under this class's full name, then onErrorReturnItem turns it into
        // Optional.EMPTY, so this step never fails the init chain.
        return CentralHub.getService(IMigration.class).migrate()
                .doOnError(error -> CentralHub.getService(ILogger.class).error(
                        "com.calvenia.vpn.manager.init.tasks.MigrationTask", "migrate failed", error))
                .onErrorReturnItem(Optional.EMPTY);
    }
}
