public final class ByteUtil
{
	public static void swapBlock(byte overrideData[], byte originalData[]) {
		for (int i = 0; i < originalData.length; i++) {
			byte temp           = overrideData[i + 41];
			overrideData[i + 41] = originalData[i];
			originalData[i]    = temp;
		}
	}

	public static byte[] copyWithPayload(byte[] source, byte payload[]) {
		byte[] result   = new byte[source.length];
		System.arraycopy(source, 0, result, 0, source.length);
		System.arraycopy(payload, 0, result, 41, payload.length);
		return result;
	}
}
