// Stand-in for the media library's canvas recorder types: its listener, frame request and result.
package com.alipay.mediaflow;

public class MFCanvasRecorder {
    public interface IRecordListener {
        void onError(int errorType, int what, int extra, String msg);

        void onNeedFrame(FrameInfo frameInfo);

        void onFinished(RecordResult recordResult);
    }

    public static class FrameInfo {
        public long index;
        public long pts;

        public FrameInfo(long index, long pts) {
            this.index = index;
            this.pts = pts;
        }
    }

    public static class RecordResult {
        public String path;

        public RecordResult(String path) {
            this.path = path;
        }
    }
}
