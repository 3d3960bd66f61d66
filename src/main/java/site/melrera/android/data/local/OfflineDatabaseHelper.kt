/*
 * Keeps a local SQLite store with two tables: an outbox of entity payloads per company, and print
 * jobs with status, reprint count and error text. Upserts replace the whole row on a key conflict
 * and stamp updated_at with the current time. Status updates change only the status and timestamp,
 * plus the payload when one is given. Reads return raw payload_json strings or job state, so
 * callers build and parse the JSON themselves.
 */
package site.melrera.android.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class OfflineDatabaseHelper(context: Context) :
 SQLiteOpenHelper(
  context,
  DATABASE_NAME,
  null,
  DATABASE_VERSION
 ) {
 init {
  // Write-ahead logging lets reads run alongside a write on the same database file.
  setWriteAheadLoggingEnabled(true)
 }

 override fun onCreate(db: SQLiteDatabase) {
  db.execSQL(
   """ 
   CREATE TABLE IF NOT EXISTS offline_outbox (
       id TEXT PRIMARY KEY,
       company_id TEXT NOT NULL,
       entity_type TEXT NOT NULL,
       status TEXT NOT NULL,
       payload_json TEXT NOT NULL,
       updated_at INTEGER NOT NULL
   )
  """.trimIndent()
  )
  // Covers the company_id and status filter used by getPendingOutboxRecords.
  db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_company_status ON offline_outbox(company_id, status)")
  db.execSQL(
   """ 
   CREATE TABLE IF NOT EXISTS print_jobs (
       job_id TEXT PRIMARY KEY,
       company_id TEXT NOT NULL,
       status TEXT NOT NULL,
       payload_json TEXT NOT NULL,
       reprint_count INTEGER NOT NULL DEFAULT 0,
       error_message TEXT,
       updated_at INTEGER NOT NULL
   )
  """.trimIndent()
  )
  db.execSQL("CREATE INDEX IF NOT EXISTS idx_print_jobs_status ON print_jobs(status, updated_at)")
 }

 override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
  // Creates any tables and indexes that are still missing; existing data is kept
  onCreate(db)
 }

 fun upsertOutboxRecord(
  id: String,
  companyId: String,
  entityType: String,
  status: String,
  payloadJson: String
 ) {
  val db = writableDatabase
  val cv = ContentValues().apply {
   put("id", id)
   put("company_id", companyId)
   put("entity_type", entityType)
   put("status", status)
   put("payload_json", payloadJson)
   put("updated_at", System.currentTimeMillis())
  }
  // CONFLICT_REPLACE deletes and reinserts a row with the same id, so every column is overwritten.
  db.insertWithOnConflict("offline_outbox", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
 }

 fun updateOutboxStatus(id: String, status: String, payloadJson: String?) {
  val db = writableDatabase
  val cv = ContentValues().apply {
   put("status", status)
   // A null or empty payload leaves the stored JSON unchanged, so a status change alone keeps the
   // last payload.
   if (!payloadJson.isNullOrEmpty()) {
    put("payload_json", payloadJson)
   }
   put("updated_at", System.currentTimeMillis())
  }
  db.update("offline_outbox", cv, "id = ?", arrayOf(id))
 }

 fun getPendingOutboxRecords(companyId: String? = null): List<String> {
  val db = readableDatabase
  val list = mutableListOf<String>()
  var selection = "status != 'SYNCED'"
  var selectionArgs: Array<String>? = null
  // A null or empty companyId returns pending rows of every company; otherwise the id is bound as
  // an argument, giving "company_id = ? AND status != 'SYNCED'".
  if (!companyId.isNullOrEmpty()) {
   selection = "company_id = ? AND $selection"
   selectionArgs = arrayOf(companyId)
  }
  // Oldest update first, so records come back in the order they last changed.
  val cursor = db.query(
   "offline_outbox",
   arrayOf("payload_json"),
   selection,
   selectionArgs,
   null,
   null,
   "updated_at ASC"
  )
  cursor.use {
   while (it.moveToNext()) {
    list.add(it.getString(0))
   }
  }
  return list
 }

 fun upsertPrintJob(
  jobId: String,
  companyId: String,
  status: String,
  payloadJson: String,
  reprintCount: Int = 0,
  errorMessage: String? = null
 ) {
  val db = writableDatabase
  val cv = ContentValues().apply {
   put("job_id", jobId)
   put("company_id", companyId)
   put("status", status)
   put("payload_json", payloadJson)
   // On replace, reprintCount is written as given (default 0), so callers must pass the current
   // count to keep it.
   put("reprint_count", reprintCount)
   // A null errorMessage is stored as SQL NULL, which clears any earlier error when the row is
   // replaced.
   put("error_message", errorMessage)
   put("updated_at", System.currentTimeMillis())
  }
  db.insertWithOnConflict("print_jobs", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
 }

 fun getPrintJobJson(jobId: String): String? {
  val db = readableDatabase
  val cursor = db.query(
   "print_jobs",
   arrayOf("payload_json"),
   "job_id = ?",
   arrayOf(jobId),
   null,
   null,
   null
  )
  cursor.use {
   // job_id is the primary key, so at most one row can match.
   if (it.moveToFirst()) {
    return it.getString(0)
   }
  }
  return null
 }

 /** Status and reprint count of a stored print job, or null when there is none. */
 fun getPrintJobState(jobId: String): Pair<String, Int>? {
  val db = readableDatabase
  db.query("print_jobs", arrayOf("status", "reprint_count"), "job_id = ?", arrayOf(jobId), null, null, null).use {
   if (it.moveToFirst()) return it.getString(0) to it.getInt(1)
  }
  return null
 }

 companion object {
  private const val DATABASE_NAME = "melrera_offline_pos.db"
  /**
   * Raising this makes onUpgrade run, which only adds missing tables.
   */
  private const val DATABASE_VERSION = 1
 }
}
