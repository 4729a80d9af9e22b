/*
 * Makes sure `<filename>.dat` exists in a directory, is between 1 KiB and 32 MiB and passes the
 * caller's Validator, and fetches a fresh copy only when it does not. A missing or rejected file
 * is downloaded into a hidden staging directory, checked there the same way, and then passed to
 * the Replacer to install over the target. The three callbacks come from the caller, so this class
 * only fixes their order: download, size check, validate, replace. Every failure surfaces as a
 * CabinetException with code SERVER_UNAVAILABLE, with one message for a rejected download and
 * another for any storage problem.
 */
package com.garratra.app;

import java.io.File;
import java.io.IOException;

final class GeodataCache {
    interface Downloader {
        void download(File target) throws Exception;
    }

    interface Validator {
        boolean validate(File directory, String name, String tag);
    }

    interface Replacer {
        void replace(File source, File target) throws IOException;
    }

    /**
     * Both bounds are inclusive: 1024 to 33554432 bytes, so an empty or 1023-byte file fails the
     * check.
     */
    private static final long MIN_FILE_BYTES = 1024L;
    private static final long MAX_FILE_BYTES = 32L * 1024L * 1024L;

    private GeodataCache() {
    }

    static void ensure(File directory, String filename, String tag, Downloader downloader,
                       Validator validator, Replacer replacer) throws CabinetException {
        File target = new File(directory, filename + ".dat");
        // A directory or other non-file at the target path cannot be replaced by a file, so this
        // fails before any download is made.
        if (target.exists() && !target.isFile()) {
            throw storageFailure();
        }
        // The size check runs first, so the validator is never called for a missing or
        // out-of-range target.
        if (isValidFile(target) && validateAndClean(directory, filename, tag, validator)) {
            return;
        }

        File staging = new File(directory, "." + filename + ".staging");
        if (!staging.isDirectory() && !staging.mkdirs()) {
            throw storageFailure();
        }
        File data = new File(staging, filename + ".dat");
        File json = new File(staging, filename + ".json");

        // Leftovers from an earlier run are removed so the downloader writes into an empty slot
        // and the size check cannot pass on a stale file.
        if (data.exists() && !data.delete()) {
            throw storageFailure();
        }
        if (json.exists() && !json.delete()) {
            throw storageFailure();
        }
        try {
            downloader.download(data);
            // Validation runs against the staging directory, so it judges the new download rather
            // than the current target.
            if (!isValidFile(data) || !validateAndClean(staging, filename, tag, validator)) {
                throw new CabinetException(
                        "SERVER_UNAVAILABLE",
                        "Сервер геоданных вернул файл неподдерживаемого формата"
                );
            }
            replacer.replace(data, target);
        } catch (CabinetException exception) {
            throw exception;
        } catch (Exception exception) {
            throw storageFailure();
        } finally {
            // Cleanup runs on success and failure alike; the delete results are ignored, and
            // File.delete on the staging directory only succeeds once it is empty.
            if (data.exists()) {
                data.delete();
            }
            if (json.exists()) {
                json.delete();
            }
            staging.delete();
        }
    }

    private static boolean isValidFile(File file) {
        return file.isFile()
                && file.length() >= MIN_FILE_BYTES
                && file.length() <= MAX_FILE_BYTES;
    }

    /**
     * The `<filename>.json` beside the data is removed before validation and again afterwards,
     * whether validate returns or throws.
     */
    private static boolean validateAndClean(File directory, String filename, String tag,
                                            Validator validator) throws CabinetException {
        File json = new File(directory, filename + ".json");
        if (json.exists() && !json.delete()) {
            throw storageFailure();
        }
        try {
            return validator.validate(directory, filename, tag);
        } finally {
            if (json.exists() && !json.delete()) {
                throw storageFailure();
            }
        }
    }

    private static CabinetException storageFailure() {
        return new CabinetException(
                "SERVER_UNAVAILABLE",
                "Не удалось сохранить файлы маршрутизации на устройстве"
        );
    }
}
