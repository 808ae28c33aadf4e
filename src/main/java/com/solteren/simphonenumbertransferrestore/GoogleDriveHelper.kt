/*
 * Wraps Drive API calls that check for and fetch files, create folders and upload vCard files,
 * each using a Drive service passed in by the caller. createFolder returns the new folder's id,
 * which uploadFile takes as the parent so the upload lands inside that folder. doesFolderExist and
 * getFileById turn an IOException into false or null instead of throwing it.
 */
package com.solteren.simphonenumbertransferrestore

import android.util.Log
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport
import com.google.api.client.http.FileContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import java.io.IOException

class GoogleDriveHelper {
    private val APPLICATION_NAME = "Backup Contact"

    private val JSON_FACTORY: JsonFactory = JacksonFactory.getDefaultInstance()
    private val HTTP_TRANSPORT: NetHttpTransport = GoogleNetHttpTransport.newTrustedTransport()

    /**
     * Any successful metadata fetch for the id counts as existing. An IOException, such as
     * not-found or a network error, gives false.
     */
    fun doesFolderExist(folderId: String, service: Drive): Boolean {
        return try {
            service.files().get(folderId).execute()
            true
        } catch (e: IOException) {
            false
        }
    }

    // Function to create a folder in Google Drive
    @Throws(IOException::class)
    fun createFolder(folderName: String, service: Drive): String {
        Log.e("contact jordan","fileMetadata fileMetadata")
        val fileMetadata = File()
        fileMetadata.name = folderName
        // This MIME type makes Drive create a folder rather than an ordinary file.
        fileMetadata.mimeType = "application/vnd.google-apps.folder"
        Log.e("contact jordan","fileMetadata fileMetadata")
        Log.e("contact jordan","fileMetadata fileMetadata")
        // setFields("id") limits the response to the id, the only field read here.
        val file = service.files().create(fileMetadata)
            .setFields("id")
            .execute()
        Log.e("contact jordan","file file")
        return file.id
    }

    // Function to upload a file to Google Drive
    @Throws(IOException::class)
    fun uploadFile(
        folderId: String?,
        fileName: String?,
        filePath: String?,
        service: Drive
    ): String {
        val fileMetadata = File()
        fileMetadata.name = fileName
        // The single parent places the uploaded file inside the given folder.
        fileMetadata.parents = listOf(folderId)
        fileMetadata.name = fileName

        val file = java.io.File(filePath)


        // The body is read from the local file at filePath and sent with type text/vcard.
        val mediaContent = FileContent("text/vcard", file)

        val uploadedFile = service.files().create(fileMetadata, mediaContent)
            .setFields("id")
            .execute()

        return uploadedFile.id
    }


    /**
     * Returns the file's metadata, or null when the request throws IOException.
     */
    fun getFileById(fileId: String, service: Drive): File? {
        return try {
            service.files().get(fileId).execute()
        } catch (e: IOException) {
            null
        }
    }

}
