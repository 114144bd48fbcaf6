// Stands in for: one motion (alarm) message as the vendor cloud keeps it for a camera: the camera, when
// the camera raised it, and the picture it took then.
package cloudstub;

/** One motion message. Kept in Store.motions and guarded by the Store's lock. */
public final class Motion {
	public final String uid;
	/** When the camera raised it, in seconds (the app's "ts"). */
	public final long ts;
	/** The picture as the camera sent it (JPEG); may be empty. */
	final byte[] photo;

	Motion(String uid, long ts, byte[] photo) {
		this.uid = uid;
		this.ts = ts;
		this.photo = photo;
	}
}
