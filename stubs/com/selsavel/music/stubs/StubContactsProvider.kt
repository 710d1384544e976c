package com.selsavel.music.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Stand-in for Android's contacts provider (authority "com.android.contacts"), which Robolectric does
 * not serve. Used by the start command and the tests only. Two contacts in an in-memory SQLite
 * table, read and updated by their contact URI (content://com.android.contacts/contacts/[lookup/KEY/]ID),
 * so a contact's CUSTOM_RINGTONE can be set and read back.
 */
class StubContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT)")
        for (name in listOf("Lan", "Minh")) db.insert("contacts", null, ContentValues().apply { put("display_name", name) })
        return true
    }

    private fun id(uri: Uri) = arrayOf(uri.lastPathSegment!!.toLong().toString())

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query("contacts", projection, "_id = ?", id(uri), null, null, sortOrder)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.update("contacts", values, "_id = ?", id(uri))

    override fun getType(uri: Uri): String = "vnd.android.cursor.item/contact"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}
