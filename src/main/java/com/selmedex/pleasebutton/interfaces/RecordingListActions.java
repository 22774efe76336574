package com.selmedex.pleasebutton.interfaces;

/**
 * Actions of recording list.
 * */
public interface RecordingListActions {

    /**
     * Delete by position
     * */
    void delete(int pos);

    /**
     * Share by position
     * */
    void share(int pos);

    /**
     * ReName by position
     * */
    void reName(int pos);

    /**
     * PlayRecording by position
     * */
    void playRecording(int pos);
}
