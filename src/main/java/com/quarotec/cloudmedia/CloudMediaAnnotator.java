/*
 * Hook that receives a CloudMediaPayload to annotate; CloudMediaRegistry keeps one per format.
 */
package com.quarotec.cloudmedia;

public interface CloudMediaAnnotator {
    public void annotate(CloudMediaPayload payload);
}
