/*
 * Loads album cover bitmaps from the Android media store, scaled down with BitmapFactory sampling.
 * getAlbumArt reads the cover by album id through a content stream. It falls back to
 * decodeFromDescriptor, which opens the album or per-song albumart URI as a file descriptor, when
 * the album id is negative or the stream can't be opened. Each decode makes two passes over one
 * source: a bounds-only pass fills outWidth and outHeight, calculateSampleSize turns them into a
 * sample size, and a second pass decodes the pixels. When nothing is found, the launcher icon is
 * returned if allowDefault permits, otherwise null.
 */
package com.dalteza.yling.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dalteza.yling.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 封面加载助手。
 *
 */
public class AlbumArtUtils {

    /**
     * Base content URI; album ids are appended to it as the last path segment.
     */
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * 计算BitmapFactory采样比率。
     *
     * 新位图的宽或高小于限制数则停止。
     * @param options 已读取尺寸的解码参数
     * @param limit 目标尺寸限制
     * @return 采样比率
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int limit) {
        final int width = options.outWidth;
        final int height = options.outHeight;

        // The ratio starts as the larger integer quotient. It is then lowered by one for each side
        // that is above limit but would fall below it after sampling. Example with limit 600:
        // 1800x1200 gives max(3, 2) = 3; 1800/3 = 600 keeps it, but 1200/3 = 400 < 600 lowers it
        // to 2. An image smaller than limit on both sides gives 0, which is returned as 1.
        int sampleSize = Math.max(width / limit, height / limit);

        if (sampleSize == 0) {
            return 1;
        } else if (sampleSize > 1) {
            if (width > limit) {
                if (width / sampleSize < limit) {
                    sampleSize--;
                }
            }
            if (height > limit) {
                if (height / sampleSize < limit) {
                    sampleSize--;
                }
            }
        }

        return sampleSize;
    }

    public static Bitmap loadDefaultAlbumArt(Context context) {
        Bitmap bm;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel, half of ARGB_8888, for the fallback icon.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        bm = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.ic_launcher), null, opts);
        return bm;
    }

    private static Bitmap decodeFromDescriptor(Context context, long songId, long albumId) {
        // A negative id means "not given"; at least one of the two must be non-negative.
        if (albumId < 0 && songId < 0) {
            throw new IllegalArgumentException("Must specify an album or a song id");
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            FileDescriptor fd = null;
            ParcelFileDescriptor pfd;
            // A negative album id selects the per-song albumart URI. Otherwise the album URI is
            // used and songId is ignored.
            if (albumId < 0) {
                Uri uri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    fd = pfd.getFileDescriptor();
                }
            } else {
                Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    fd = pfd.getFileDescriptor();
                }
            }

            options.inSampleSize = 1;
            // 只进行大小判断
            options.inJustDecodeBounds = true;
            // 调用此方法得到options得到图片大小
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            // This path always samples for the 600-pixel limit; it has no small variant.
            options.inSampleSize = calculateSampleSize(options, 600);
            // 正式读入Bitmap数据
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
            // The descriptor is closed only after the second decode, because both passes read from
            // it.
            if (pfd != null) {
                pfd.close();
            }
            return bm;
        } catch (IOException ignored) {
        }

        // Reached when opening or closing fails with an IOException, including
        // FileNotFoundException when there is no cover.
        return null;
    }

    /**
     * 获取专辑封面。
     *
     * @param context 上下文
     * @param songid 歌曲ID
     * @param albumid 专辑ID
     * @param allowDefault 失败时是否返回默认封面
     * @param small 是否加载小图
     * @return 封面位图，可能为null
     */
    public static Bitmap getAlbumArt(Context context, long songid, long albumid, boolean allowDefault, boolean small) {
        // Both ids being zero returns null at once, with no lookup and no default, whatever
        // allowDefault says.
        if (songid == 0 && albumid == 0) {
            return null;
        }
        // With a negative album id, the per-song lookup runs when songid is not negative. Otherwise,
        // or when it finds nothing, the default or null is returned.
        if (albumid < 0) {
            if (songid >= 0) {
                Bitmap bm = AlbumArtUtils.decodeFromDescriptor(context, songid, -1);
                if (bm != null) {
                    return bm;
                }
            }
            return allowDefault ? loadDefaultAlbumArt(context) : null;
        }

        // From here on, albumid is non-negative.
        ContentResolver res = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(albumArtUri, albumid);
        if (uri != null) {
            InputStream in = null;
            try {
                in = res.openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();

                // 首先检查专辑图片的大小
                options.inSampleSize = 1;
                // 只进行大小判断
                options.inJustDecodeBounds = true;
                // 调用此方法得到options得到图片大小
                BitmapFactory.decodeStream(in, null, options);

                // 小图按40像素、大图按600像素计算采样比率
                options.inSampleSize = small ? calculateSampleSize(options, 40) : calculateSampleSize(options, 600);
                // 我们得到了缩放的比例，现在开始正式读入Bitmap数据
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    // The bounds pass has already read from this stream, so it is closed and a
                    // fresh stream is opened for the pixel decode.
                    in.close();
                } catch (IOException ignored) {
                }
                in = res.openInputStream(uri);
                Bitmap cover = BitmapFactory.decodeStream(in, null, options);
                return cover;
            } catch (FileNotFoundException ignored) {
                // 专辑图片未找到
                Bitmap bm = AlbumArtUtils.decodeFromDescriptor(context, songid, albumid);
                if (null != bm) {
                    if (null == bm.getConfig()) {
                        // 无像素配置时复制为RGB_565，失败则使用默认封面
                        bm = bm.copy(Bitmap.Config.RGB_565, false);
                        if (null == bm && allowDefault) {
                            return loadDefaultAlbumArt(context);
                        }
                    }
                    return bm;
                }
                // bm is still null at this point, so null is returned unless the default icon is
                // allowed.
                if (allowDefault) {
                    bm = loadDefaultAlbumArt(context);
                }
                return bm;
            } finally {
                // Closes whichever stream is open on every exit, including after the decoded cover
                // is returned.
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return null;
    }

}
