/*
 * Receives track info for one audio item, fills the activity's info fields from it, and shows the
 * track-info dialog after closing the reading dialog and the progress indicator.
 */
package com.teldano;

final class AudioplayerMainActivity$17 implements TrackInfoCallback
{

    final AudioplayerMainActivity owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(AudioplayerMainActivity.DIALOG_READING);
        AudioplayerMainActivity.hideTrackProgress(owner);
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings;
        // the title and description always come from the item itself.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        AudioplayerMainActivity.applyTrackFields(owner);
        owner.trackInfoShown = true;
        AudioplayerMainActivity.clearTrackView(owner);
        owner.showDialog(AudioplayerMainActivity.DIALOG_TRACK_INFO);
    }

    AudioplayerMainActivity$17(AudioplayerMainActivity activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }
}
