/*
 * Classifies an H.264 payload by the type in its NAL header: type 5 marks it refreshing, any other
 * nonzero type except 1 marks it metadata, and anything else clears both flags.
 */
package com.quarotec.cloudmedia.h264;

import com.quarotec.cloudmedia.CloudMediaAnnotator;
import com.quarotec.cloudmedia.CloudMediaPayload;

import java.nio.ByteBuffer;

/**
 * Annotates AVC media.
 * 
 */
public class CloudMediaAvcAnnotator implements CloudMediaAnnotator {

    public CloudMediaAvcAnnotator() {
    }

    @Override
    public void annotate(CloudMediaPayload media) {
        boolean isMetadata = false;
        boolean isKeyFrame = false;

        ByteBuffer data = media.getData();
        // Payloads of five bytes or fewer keep both flags false.
        if (data.remaining() > 5) {
            int nalType = 0;
            // Extract the NAL unit type, skipping a 3 or 4 byte start code if present.
            if (data.get(0) == 0 && data.get(1) == 0) {
                // Two leading zeros without a 00 00 01 or 00 00 00 01 start code leave nalType at
                // 0, so both flags stay false.
                if (data.get(2) == 1) {
                    // For example, 00 00 01 65 gives 0x65 & 0x1f = 5, a key frame.
                    nalType = data.get(3) & 0x1f;
                } else if (data.get(2) == 0 && data.get(3) == 1) {
                    nalType = data.get(4) & 0x1f;
                }
            } else {
                // Without a start code, the first byte is taken as the NAL header.
                nalType = data.get(0) & 0x1f;
            }

            // Update the flag for metadata or refreshing.
            if (nalType != 0) {
                // Types 1 (non-IDR slice) and 5 (IDR slice) carry picture data, so neither counts
                // as metadata.
                isMetadata = nalType != 5 && nalType != 1;
                isKeyFrame = nalType == 5;
            }
        }

        // Both flags are always written, so any values set on this payload before this call are
        // replaced.
        media.setMetadata(isMetadata);
        media.setRefreshing(isKeyFrame);
    }

}
