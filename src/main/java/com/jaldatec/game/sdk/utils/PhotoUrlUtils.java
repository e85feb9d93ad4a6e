package com.jaldatec.game.sdk.utils;

/**
 * Get PhotoUrl from PhotoUrl format
 *  
 */
public final class PhotoUrlUtils {

	private PhotoUrlUtils() {
	}
	
	public enum Size {
		s50(50), s100(100), s200(200), s300(300), 
		s400(400), s500(500), s720(720), s1024(1024);
		
		int size;
		
		Size(int size) {
			this.size = size;
		}
		
		public int value() {
			return this.size;
		}
	}

	/**
	 * Get the PhotoUrl for the given size
	 * @param photoUrl the PhotoUrl format containing a "{size}" placeholder
	 * @param size the Photo Size
	 * @return a String representing the photo url with "{size}" replaced by the size
	 */
	public static final String getPhotoUrl(String photoUrl, Size size) {
		// A null URL or size returns photoUrl unchanged. Every "{size}" is replaced, so
		// ".../{size}.jpg" with s200 gives ".../200.jpg".
		return photoUrl == null || size == null ? photoUrl : photoUrl.replaceAll("\\{size\\}", String.valueOf(size.size));
	}
}
