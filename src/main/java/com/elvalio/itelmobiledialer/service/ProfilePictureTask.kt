/*
 * Downloads the user's own profile picture, passing no user id to the downloader and keying all
 * bookkeeping by service.getOwnNumber(). On success it clears the pending entry and broadcasts an
 * "image_updated" message intent. It then marks the own number as updated in two shared sets,
 * tells the dialpad the info update succeeded, and finally saves imageHash as "mypichash". On
 * failure it only clears the pending entry.
 */
package com.elvalio.itelmobiledialer.service

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import common.app.core.imaging.BitmapLoader
import common.app.core.prefs.PreferenceStore
import common.app.core.cache.ProfileImageCache

import com.elvalio.api.fileApi.FileApiError
import com.elvalio.api.fileApi.fileApiInterfaces.FileDownloadListener
import com.elvalio.itelmobiledialer.ims.IMSPeopleSelectionActivity
import common.app.core.transfer.ProfilePictureDownloader

class ProfilePictureTask(
    private val service: DialerService,
    private val imageHash: String?
) : Runnable {
    override fun run() {
        ProfilePictureDownloader.download(service, null, object : FileDownloadListener {
            override fun onDownloadError(fileApiError: FileApiError?) {
                Log.i("DialerService", "Profile picture downliad failed for ${service.getOwnNumber()}")
                DialerService.getPictureDownloads(service).remove(service.getOwnNumber())
            }

            override fun onDownloadFinished(path: String?) {
                // The own number is removed from pending downloads once the picture is in, or
                // once the download fails.
                DialerService.getPictureDownloads(service).remove(service.getOwnNumber())
                val bitmapLoader = BitmapLoader(service)
                val ownNumber = service.getOwnNumber()

                val intent = Intent("com.elvalio.itelmobiledialer.messageintent")
                intent.putExtra("image_updated", ownNumber)
                // This broadcast goes through the BitmapLoader's broadcast manager, while the
                // dialpad notice below goes through LocalBroadcastManager for the loader's
                // context.
                bitmapLoader.broadcastManager.sendBroadcast(intent)

                ProfileImageCache.updatedUsers.add(ownNumber)
                IMSPeopleSelectionActivity.updatedImageUsers.add(ownNumber)

                // The dialpad notice is sent only when the own number is known.
                if (ownNumber != null) {
                    val dialpadIntent = Intent(DialerService.DIALPAD_ACTION)
                    dialpadIntent.putExtra("com.elvalio.itelmobiledialer.message.update_info_status", "info_update_success")
                    LocalBroadcastManager.getInstance(bitmapLoader.context).sendBroadcast(dialpadIntent)
                }
                // The hash is saved last, so it is written only after the broadcasts and set
                // updates have run; a failure of the write itself is printed and not passed on.
                try {
                    PreferenceStore.putString("mypichash", imageHash)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onDownloadProgress(progressPercent: Int) {

            }
        })
    }
}
