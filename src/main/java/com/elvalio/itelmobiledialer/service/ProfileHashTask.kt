/*
 * Downloads one contact's profile picture and, on success, records currentHash for that user in
 * the contact image repository on a background runner, then asks the service to refresh profile
 * images. Success and failure both remove userId from the service's pending picture downloads, so
 * the entry lives only while a download is in flight.
 */
package com.elvalio.itelmobiledialer.service

import android.util.Log

import util.async.AsyncRunner
import common.app.core.transfer.ProfilePictureDownloader
import common.app.core.data.repository.ContactImageRepository

import com.elvalio.api.fileApi.FileApiError
import com.elvalio.api.fileApi.fileApiInterfaces.FileDownloadListener

class ProfileHashTask(
    private val service: DialerService,
    private val userId: String?,
    private val currentHash: String?
) : Runnable {
    override fun run() {
        ProfilePictureDownloader.download(service, userId, object : FileDownloadListener {
            override fun onDownloadError(fileApiError: FileApiError?) {
                Log.i("DialerService", "Profile picture downliad failed for $userId")
                DialerService.getPictureDownloads(service).remove(userId)
            }

            override fun onDownloadFinished(path: String?) {
                // Clears the pending entry, as a failure does, so another download for this user
                // can be started.
                DialerService.getPictureDownloads(service).remove(userId)
                Log.i("DialerService--Download_Pic", "Updating image hash for $userId CurrentHash: $currentHash")
                // The hash is written only after a finished download, so a failed download leaves
                // the stored hash unchanged.
                AsyncRunner.execute { ContactImageRepository.instance.updateImageHash(userId, currentHash) }
                DialerService.refreshProfileImages(service)
            }

            override fun onDownloadProgress(progressPercent: Int) {

            }
        })
    }
}
