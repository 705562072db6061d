package com.synevia.izon.controllers;

import android.graphics.Bitmap;
import android.view.View;

/**
  * Anything displayed by VideoControllerView
  * should be put in here.
  */
 public interface VideoControllerOverlay {
         /**
          * The overlay reports user actions back through this listener.
          */
         void setListener(Listener listener);

         void show();

         void hide();

         void cancelHiding();

         void showLoading();

         void setTimes(int currentTime, int totalTime);

         /**
          * Shows a preview frame for the given time position.
          */
         void setPreviewBitmap(Bitmap bitmap,int time);

         void showPlaying();

         void showPaused();

         void onAudioStart();

         void onVideoStart();

         void onBufferingStart();

         void onBufferingEnd();

        void onDestroy();

        public View getView();

        public void onVolumeChanged(float aVolumeLevel);

        // alert any listeners that the configuration of the view has changed
        public void onConfigurationChanged();

        // alert any listeners that the current stream state has changed
        public void setIsStreaming(boolean aIsStreaming);

        // tell the view what type of connection is currently playing
        public void ConnectionType(CameraController.ConnectionType aType);

        // stop recording
        public void StopRecording();

        public boolean toggleRecordButton();

        /**
         * Callbacks from the overlay to its owner for finishing, play/pause, seeking, volume
         * changes and record state.
         */
        public interface Listener {
             void onFinish();

             void onPlayPause();

             void onSeekEnd(int time);

            // change the volume of the video
            void onVolumeChanged(float aVolumeLevel);
            // set the record state of the recorder
            public void SetRecordState(boolean aRecord);
            // force the volume up to its max
            public void onVolumeUp();
         }
 }
