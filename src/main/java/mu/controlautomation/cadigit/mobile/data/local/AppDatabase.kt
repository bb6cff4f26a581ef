/*
 * Declares the Room database for the measures and readings tables at schema version 2, with an
 * automatic upgrade from version 1, and builds it under one fixed file name. Callers reach the
 * data only through its two DAO getters.
 */
package mu.controlautomation.cadigit.mobile.data.local

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.AutoMigrationSpec

@Database(
    entities = [
        MeasureEntity::class,
        ReadingEntity::class,
    ],
    version = 2,
    autoMigrations = [
        AutoMigration(from = 1, to = 2, spec = AppDatabase.Migration1To2::class),
    ],
    exportSchema = true,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun measureDao(): MeasureDao
    abstract fun readingDao(): ReadingDao

    /** Spec for the automatic 1 -> 2 migration. */
    class Migration1To2 : AutoMigrationSpec

    companion object {
        /**
         * Each call builds a new instance over the same cadigit.db file.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "cadigit.db")
                .build()
    }
}
