/*
 * Reads a whole file from the app's assets into memory as UTF-8 text, copying it in 16 KiB chunks
 * and closing both streams when done. A missing asset surfaces as the IOException thrown by open.
 */
package com.pelvator.quiz.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class JsonAssets {
    private JsonAssets() {}

    public static String read(Context context, String fileName) throws IOException {
        try (InputStream inputStream = context.getAssets().open(fileName);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16_384];
            int count;
            while ((count = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toString(StandardCharsets.UTF_8.name());
        }
    }
}
