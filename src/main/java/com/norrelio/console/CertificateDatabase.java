/*
 * Declares the Room database of CertificateData and CertificateKeyStore rows at schema version 1,
 * registering both converter classes and exposing CertificateAccess.
 */
package com.norrelio.console;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(
        entities = {
                CertificateData.class,
                CertificateKeyStore.class
        },
        version = 1,
        exportSchema = false)
@TypeConverters({
        CertificateData.TypeConverters.class,
        CertificateKeyStore.TypeConverters.class
})
public abstract class CertificateDatabase extends RoomDatabase {

    public abstract CertificateAccess getCertificateAccess();
}
