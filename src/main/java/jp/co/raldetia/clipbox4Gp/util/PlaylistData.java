/*
 * Plain mutable holder pairing an integer playlist id with one file path, set and read through
 * paired accessors, with no validation or defaults beyond Java's.
 */
package jp.co.raldetia.clipbox4Gp.util;

public class PlaylistData {
	private int playlistIdData_;
	private String filePathData_;

	public void setPlaylistIdData(int playlistIdData) {
		this.playlistIdData_ = playlistIdData;
	}

	public int getPlaylistIdData() {
		return playlistIdData_;
	}

	public void setFilePathData(String newFilePathData) {
		this.filePathData_ = newFilePathData;
	}

	public String getFilePathData() {
		return filePathData_;
	}
}
