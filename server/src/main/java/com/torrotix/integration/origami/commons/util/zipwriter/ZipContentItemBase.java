/*
 * Shared base for zip items that carry a path, a timestamp and optional Unix permissions, which
 * configureEntry turns into entry settings; subclasses pick the entry type and write the content.
 */
package com.torrotix.integration.origami.commons.util.zipwriter;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.integration.origami.commons.util.CollectionUtil;
import com.torrotix.integration.origami.commons.util.unix.UMask;
import com.torrotix.integration.origami.commons.util.unix.UnixPermissions;

import java.util.Set;

abstract class ZipContentItemBase extends ZipContentItem {

  private final String path;
  private final long timestamp;
  private final UnixPermissions permissions;

  ZipContentItemBase(String path, long timestamp, Set<?> permissionViews) {
    // Checks run on the copy. If several UnixPermissions views are present, the last one iterated
    // wins, and other view types are ignored.
    permissionViews = CollectionUtil.copySet(permissionViews);
    Check.nonBlank(path, "path");
    Check.allNonNull(permissionViews, "permissionViews");

    UnixPermissions permissions = null;

    for (Object view : permissionViews) {
      if (view instanceof UnixPermissions) {
        permissions = (UnixPermissions) view;
      }
    }

    this.path = path.trim();
    this.timestamp = timestamp;
    this.permissions = permissions;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public void configureEntry(ZipArchiveEntry entry) {
    InfoZipUtil.Type type = getType();
    // The default mode comes from the type and the global umask, and given permissions replace it
    // outright.
    int mode = type.getDefaultMode(UMask.getGlobalInstance());

    if (permissions != null) {
      mode = permissions.getMode();
    }

    entry.setUnixMode(InfoZipUtil.createUnixMode(type, mode));

    // Zero means no timestamp: no extra field is added and the entry's own time is left as it was.
    if (timestamp != 0) {
      entry.addExtraField(InfoZipUtil.createTimestampField(timestamp));
      entry.setTime(timestamp);
    }

  }

  abstract InfoZipUtil.Type getType();

}
