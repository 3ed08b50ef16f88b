/*
 * Finds an episode's playback length in milliseconds by fetching the start of its stream with HTTP
 * Range requests and walking MP4 boxes until moov/mvhd. A positive result is cached in the
 * repository's preferences under a key built from the session and item id; cached reads 0 when
 * nothing is stored. load blocks on the network and returns 0 whenever the duration cannot be
 * found.
 */
package com.talvilor.maxplayultra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class EpisodeDurations {
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    static final OkHttpClient HTTP = new OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS).build();

    static long cached(Repository repository, Repository.Item item) { return repository.prefs.getLong(key(repository, item), 0); }

    static String key(Repository repository, Repository.Item item) {
        // The session is part of the key, so the same item id under another session gets its own
        // entry.
        return "episode_duration_" + Repository.hash(repository.session + "|" + item.id);
    }

    // Walks the MP4 box tree in 64 KiB ranges until moov/mvhd is reached.
    static long load(Repository repository, Repository.Item item) throws IOException {
        long known = cached(repository, item);
        if (known > 0) return known;
        long offset = 0;
        boolean movie = false;
        // At most five range requests are made; each window is up to 65536 bytes starting at
        // offset.
        for (int window = 0; window < 5; window++) {
            Request request = new Request.Builder()
                    .url(repository.playUrl(item))
                    .header("User-Agent", "MaxPlayUltra/1.0.0 ExoPlayerLib/1.5.1")
                    .header("Range", "bytes=" + offset + "-" + (offset + 65535))
                    .build();
            byte[] bytes;
            try (Response response = HTTP.newCall(request).execute()) {
                if (response.body() == null || !response.isSuccessful()) return 0;
                // Later windows must be partial responses, or the server could be returning the
                // file from byte 0, which would be read as if it started at offset.
                if (offset > 0 && response.code() != 206) return 0;
                InputStream in = response.body().byteStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (out.size() < 65536) {
                    int read = in.read(buffer, 0, Math.min(buffer.length, 65536 - out.size()));
                    if (read <= 0) break;
                    out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
            }
            int start = 0;
            boolean advanced = false;
            while (start + 8 <= bytes.length) {
                long size = u32(bytes, start);
                int head = 8;
                // A size of 1 means a 64-bit size follows the type, making the header 16 bytes.
                if (size == 1) {
                    if (start + 16 > bytes.length) return 0;
                    size = ByteBuffer.wrap(bytes, start + 8, 8).getLong();
                    head = 16;
                }
                String type = new String(bytes, start + 4, 4, StandardCharsets.US_ASCII);
                // A declared size smaller than its own header, including 0, stops the walk.
                if (size < head) return 0;
                // moov is entered rather than skipped: only its header is stepped over, so its
                // children are parsed next.
                if (type.equals("moov")) {
                    movie = true;
                    start += head;
                    advanced = true;
                    continue;
                }
                if (type.equals("mvhd") && movie) {
                    long value = movieDuration(bytes, start + head, bytes.length);
                    if (value > 0) repository.prefs.edit().putLong(key(repository, item), value).apply();
                    return value;
                }
                // A box that overruns the window is jumped to directly. For example, with ftyp at
                // 0 (32 bytes) and mdat at 32 declaring 10,000,000 bytes, the next request starts
                // at absolute offset 10,000,032.
                if (movie || type.matches("ftyp|mdat|free|wide|skip|uuid")) {
                    if (size <= bytes.length - start) {
                        start += (int) size;
                        advanced = true;
                        continue;
                    }
                    offset += start + size;
                    advanced = true;
                    break;
                }
                // Any other top-level type before moov is treated as not MP4 and gives 0.
                return 0;
            }
            if (advanced) {
                // When fewer than 8 bytes remain, the next window starts at the unread box, so a
                // header split across windows is read whole.
                if (start + 8 > bytes.length) offset += start;
                continue;
            }
            break;
        }
        return 0;
    }

    static long u32(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 4).getInt() & 0xffffffffL;
    }

    /**
     * Reads the mvhd full box starting at its version byte. Version 0 holds the timescale at +12
     * and a 32-bit duration at +16; version 1 holds them at +20 and a 64-bit duration at +24.
     * Timescale 90000 with duration 486,000,000 gives 5,400,000 ms. An all-ones 32-bit duration,
     * which MP4 uses for unknown, returns 0, and so does a duration too big to multiply by 1000.
     */
    static long movieDuration(byte[] data, int offset, int limit) {
        if (offset + 20 > limit) return 0;
        int version = data[offset] & 255;
        int timeStart = version == 1 ? 20 : 12;
        int durationStart = offset + timeStart + 4;
        int width = version == 1 ? 8 : 4;
        if (version > 1 || durationStart + width > limit) return 0;
        long scale = u32(data, offset + timeStart);
        long duration = version == 1 ? ByteBuffer.wrap(data, durationStart, 8).getLong() : u32(data, durationStart);
        return scale > 0 && duration > 0 && duration != 0xffffffffL && duration <= Long.MAX_VALUE / 1000 ? duration * 1000 / scale : 0;
    }
}
