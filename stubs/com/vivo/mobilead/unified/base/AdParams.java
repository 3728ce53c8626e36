// Stand-in for vivo's ad SDK: request parameters. It renders nothing, so the layout and video
// options are accepted and not used.
package com.vivo.mobilead.unified.base;

public class AdParams {
    private AdParams() {
    }

    public static class Builder {
        /**
         * The position id is dropped here, while vivo's SDK requests the ad for that id.
         */
        public Builder(String positionId) {
        }

        public Builder setNativeExpressWidth(int widthDp) {
            return this;
        }

        public Builder autoNativeExpressHegiht() {
            return this;
        }

        public Builder setVideoPolicy(int videoPolicy) {
            return this;
        }

        public Builder setVideoPlayMute(boolean mute) {
            return this;
        }

        public Builder setAudioFocus(boolean audioFocus) {
            return this;
        }

        public Builder setAdCount(int adCount) {
            return this;
        }

        public AdParams build() {
            return new AdParams();
        }
    }
}
