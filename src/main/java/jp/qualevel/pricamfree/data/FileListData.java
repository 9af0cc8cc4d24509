package jp.qualevel.pricamfree.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one process-wide image path list shared by all callers through static state.
 */
public class FileListData {

	/** 共有する画像パスリスト */
	private static List<String> imgList = new ArrayList<String>();

	/**
	 * imgListを取得します。
	 * @return imgList
	 */
	public static List<String> getImgList() {
		return imgList;
	}

	/**
	 * imgListを設定します。
	 * @param imgList imgList
	 */
	public static void setImgList(List<String> imgList) {
		FileListData.imgList = imgList;
	}

	/**
	 * ファイルリストを読み込みます。
	 * @param subDir ディレクトリ
	 * @return List 画像パスリスト
	 */
	public static List<String> fileListUpdate(final File subDir){

		// Sorted by name in descending order, so images are appended newest-name-first.
		File[] subFiles = listSortedFiles(subDir);

		// Only the null check uses this second listing; indexing goes through subFiles.
		String[] subFileName = subDir.list();

		if(subFileName != null){

			for(int j = 0; subFiles.length > j; j++){
				// The suffix match is case-sensitive and has no dot, so "photo.Jpg" or "x.jpeg"
				// are skipped while any name ending in "jpg" matches.
				if(subFiles[j].getName().endsWith("jpg")
				|| subFiles[j].getName().endsWith("JPG")
				|| subFiles[j].getName().endsWith("JPEG")
				|| subFiles[j].getName().endsWith("PNG")
				|| subFiles[j].getName().endsWith("png")){
					// Appends to the existing list without clearing it; callers must call
					// fileListDelete first or duplicates accumulate.
					imgList.add(subDir.getPath() + "/" + subFiles[j].getName());
				}
			}
		}
		return imgList;
	}

	/**
	 * ファイルリストを削除します。
	 */
	public static void fileListDelete(){
		imgList.clear();
	}

	/**
	 * ファイル名の降順に並べたファイルリストを返します。
	 * @param directory ディレクトリ
	 * @return 並べ替えたファイル配列
	 */
	public static File[] listSortedFiles(File directory) {
		assert directory.isDirectory();
		// listFiles returns null for a non-directory or an I/O error; that gives an empty array.
		File[] files = directory.listFiles();
		if (files == null) files = new File[0];
		FileWrapper[] fileWrappers = new FileWrapper[files.length];
		for (int i = 0; i < files.length; i++) {
			fileWrappers[i] = new FileWrapper(files[i]);
		}
		// Sorts by FileWrapper.compareTo, which reverses name order: "b.jpg" comes before "a.jpg".
		Arrays.sort(fileWrappers); // Wrapperの並び順でソート
		File[] sortedFiles = new File[files.length];
		for (int i = 0; i < files.length; i++) {
			sortedFiles[i] = fileWrappers[i].getFile();
		}
		return sortedFiles;
	}

	static class FileWrapper implements Comparable {
		private File file;

		public FileWrapper(File file) {
			this.file = file;
		}

		public int compareTo(Object object) {
			assert object instanceof FileWrapper;
			FileWrapper other = (FileWrapper) object;
			// Inverts String.compareTo to give descending order; equal names return 0.
			return
			file.getName().compareTo(other.getFile().getName()) > 0 ? -1 :
			file.getName().compareTo(other.getFile().getName()) < 0 ? 1 : 0 ;
		}

		public File getFile() {
			return file;
		}
	}
}
