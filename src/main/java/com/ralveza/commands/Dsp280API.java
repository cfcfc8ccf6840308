package com.ralveza.commands;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Commands of the DSP-280 customer display (320x480, colour), sent over the DeviceAPI link.
 * <p>
 * Framing: each command is one frame
 * <pre>
 *   STX (0x02) | command (1 ASCII byte) | length (4 bytes) | payload (length bytes) | ETX (0x03)
 * </pre>
 * Numbers are big-endian: x, y, width and height take 2 bytes; id, size, type and name length 1
 * byte; a colour 4 bytes (ARGB). Texts are UTF-8 and run to the end of the payload.
 * <pre>
 *   'I' init: clears the screen, its texts and pictures shown   (no payload)
 *   'R' restart                                                  (no payload)
 *   'T' text:         id, size, x, y, colour, text (a text id shown again replaces the old one)
 *   'Q' QR code:      size, x, y, data
 *   'U' upload:       width, height, name length, name, picture file bytes
 *   'P' show picture: x, y, type, name
 *   'V' version:      (no payload); the display answers a 'V' frame whose payload is the
 *                     firmware version (4 bytes)
 * </pre>
 * The display does not acknowledge commands: a command succeeds when its frame is written.
 */
public class Dsp280API extends DeviceAPI {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final int TIMEOUT = 3000;

    public Dsp280API(Context context) {
        super(context);
    }

    public boolean DSP_Init() {
        return send('I', new byte[0]);
    }

    public boolean DSP_Restart() {
        return send('R', new byte[0]);
    }

    public boolean DSP_ShowColorText(String text, int id, int size, int x, int y, int color) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        return send('T', ByteBuffer.allocate(10 + t.length).put((byte) id).put((byte) size)
                .putShort((short) x).putShort((short) y).putInt(color).put(t).array());
    }

    public boolean DSP_ShowQrCode(String data, int size, int x, int y) {
        byte[] d = data.getBytes(StandardCharsets.UTF_8);
        return send('Q', ByteBuffer.allocate(5 + d.length).put((byte) size)
                .putShort((short) x).putShort((short) y).put(d).array());
    }

    /**
     * @return 0 when the picture file was sent, -1 when it could not be read or sent
     */
    public int DSP_UploadPicture(String name, String path, int width, int height) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] picture = new byte[(int) file.length()];
            file.readFully(picture);
            return send('U', ByteBuffer.allocate(5 + n.length + picture.length).putShort((short) width)
                    .putShort((short) height).put((byte) n.length).put(n).put(picture).array()) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean DSP_ShowPicture(String name, int x, int y, int type) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        return send('P', ByteBuffer.allocate(5 + n.length).putShort((short) x).putShort((short) y)
                .put((byte) type).put(n).array());
    }

    /**
     * @return the firmware version, or 0 when the display did not answer
     */
    public int DSP_GetFirmwareVersion_LCD() {
        byte[] reply = new byte[11];
        if (!send('V', new byte[0]) || read(reply, 0, reply.length, TIMEOUT, false, ETX) != reply.length
                || reply[0] != STX || reply[1] != 'V' || reply[10] != ETX) {
            return 0;
        }
        return ByteBuffer.wrap(reply, 6, 4).getInt();
    }

    private boolean send(char command, byte[] payload) {
        byte[] frame = ByteBuffer.allocate(payload.length + 7).put(STX).put((byte) command)
                .putInt(payload.length).put(payload).put(ETX).array();
        return write(frame, 0, frame.length, TIMEOUT) == 0;
    }
}
