/*
 * Builds the Unix-specific parts of zip entries: a 16-bit mode that joins file-type bits with
 * permission bits, an extended timestamp extra field, and a uid/gid extra field. Type gives each
 * entry kind its type bits and a default permission set, and createUnixMode combines the two.
 */
package com.torrotix.integration.origami.commons.util.zipwriter;

import org.apache.commons.compress.archivers.zip.UnrecognizedExtraField;
import org.apache.commons.compress.archivers.zip.ZipExtraField;
import org.apache.commons.compress.archivers.zip.ZipShort;
import com.torrotix.integration.origami.commons.util.unix.UMask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class InfoZipUtil {

  private InfoZipUtil() {
    throw new UnsupportedOperationException();
  }

  /**
   * Type bits go in the top four bits and permissions in the low twelve (rwx plus setuid, setgid
   * and sticky), so FILE with 0644 gives (8 << 12) | 0644 = 0100644.
   */
  public static int createUnixMode(Type type, int permissions) {
    int typeBits = type.getTypeBits() & 0b1111;
    permissions = permissions & 0b0000111111111111;
    return (typeBits << 12) | permissions;
  }

  public static ZipExtraField createTimestampField(long timestamp) {
    // Milliseconds become whole seconds, clamped to the signed 32-bit range the field holds, so
    // 5500 ms writes 5.
    timestamp = timestamp / 1000;
    if (timestamp > Integer.MAX_VALUE) {
      timestamp = Integer.MAX_VALUE;
    }
    else if (timestamp < Integer.MIN_VALUE) {
      timestamp = Integer.MIN_VALUE;
    }

    UnrecognizedExtraField result = new UnrecognizedExtraField();
    // Header 0x5455 is the extended timestamp field, and flag byte 1 says only a modification time
    // follows, as four little-endian bytes.
    result.setHeaderId(new ZipShort(0x5455));

    ByteBuffer data = ByteBuffer.allocate(5);
    data.order(ByteOrder.LITTLE_ENDIAN);
    data.put((byte) 0x01);
    data.putInt((int) timestamp);
    result.setLocalFileDataData(data.array());

    data = ByteBuffer.allocate(5);
    data.order(ByteOrder.LITTLE_ENDIAN);
    data.put((byte) 0x01);
    data.putInt((int) timestamp);
    result.setCentralDirectoryData(data.array());

    return result;
  }

  public static ZipExtraField createUnixField(int uid, int gid) {
    UnrecognizedExtraField result = new UnrecognizedExtraField();
    result.setHeaderId(new ZipShort(0x7855));

    ByteBuffer data = ByteBuffer.allocate(4);
    data.order(ByteOrder.LITTLE_ENDIAN);
    // Each id keeps only its low 16 bits, so uid 70000 is stored as 4464, and the central
    // directory copy stays empty.
    data.putShort((short) uid);
    data.putShort((short) gid);
    result.setLocalFileDataData(data.array());

    result.setCentralDirectoryData(new byte[0]);

    return result;
  }

  public enum Type {
    FILE
    {
      @Override
      int getTypeBits() {
        return 0b1000;
      }

      @Override
      int getDefaultMode(UMask umask) {
        return umask.getMode(0666);
      }
    },
    SYMLINK
    {
      @Override
      int getTypeBits() {
        return 0b1010;
      }

      @Override
      int getDefaultMode(UMask umask) {
        // A symlink's mode ignores the umask.
        return 0777;
      }
    },
    DIRECTORY
    {
      @Override
      int getTypeBits() {
        return 0b0100;
      }

      @Override
      int getDefaultMode(UMask umask) {
        return umask.getMode(0777);
      }
    };

    abstract int getTypeBits();

    abstract int getDefaultMode(UMask umask);
  }
}
