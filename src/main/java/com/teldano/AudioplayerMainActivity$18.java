/*
 * Runnable that shows the track-info dialog for one audio item using only the item's title and
 * description, with every other info field emptied, after closing the reading dialog and progress.
 */
package com.teldano;

final class AudioplayerMainActivity$18
    implements Runnable
{

    final AudioplayerMainActivity owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(AudioplayerMainActivity.DIALOG_READING);
        AudioplayerMainActivity.hideTrackProgress(owner);
        // Here the track view is cleared before the fields are applied, whereas the track-info
        // callback clears it afterwards.
        AudioplayerMainActivity.clearTrackView(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        AudioplayerMainActivity.applyTrackFields(owner);
        owner.trackInfoShown = true;
        owner.showDialog(AudioplayerMainActivity.DIALOG_TRACK_INFO);
    }

    AudioplayerMainActivity$18(AudioplayerMainActivity activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }
}
