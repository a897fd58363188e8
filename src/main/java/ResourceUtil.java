public final class ResourceUtil {

	/**
	 * Loads a resource of a given id. If the resource is a special multi-part
	 * resource it is loaded from a pre-determined set pattern.
	 * 
	 * @param res_id
	 *			  Resource id.
	 * 
	 * @return Byte array of the resource loaded.
	 */
	public static byte[] loadResource(int res_id) {
		if ((res_id & 0x1f000000) == 100663296) {
			int res_index = res_id & 32767;
			if ((res_id & 16711680) == 0) {
				int header_id = Strings.resourceParts[res_index];
				int data_id = Strings.resourceParts[res_index + 2];
				byte[] data = loadResource(header_id);
				byte[] loaded_data = Strings.loadRaw(data_id);
				if (loaded_data != null) {
					data = ByteUtil.copyWithPayload(data, loaded_data);
				}
				return data;
			}
		}
		return Strings.loadRaw(res_id);
	}

	/**
	 * Splits an image resource into several sprites.
	 * 
	 * @param image
	 *		  Image.
	 * @param cell_width
	 *		  Width of the tiles.
	 * @param cell_height
	 *		  Height of the tiles.
	 * @return Array of sprites.
	 */
	public static Sprite[] splitTiles(Sprite image, int cell_width,
			int cell_height) {
		int number_cols = image.getWidth() / cell_width;
		int number_rows = image.getHeight() / cell_height;
		Sprite[] resulting_sprites = new Sprite[number_cols * number_rows];
		for (int row = 0; row < number_rows; row++) {
			for (int col = 0; col < number_cols; col++) {
				resulting_sprites[row * number_cols + col] = new Sprite(
						image, col * cell_width, row * cell_height,
						cell_width, cell_height);
			}
		}
		return resulting_sprites;
	}

}
