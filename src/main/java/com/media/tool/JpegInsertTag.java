package com.media.tool;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class JpegInsertTag {

    private final String TAG = "JpegInsertTag";

    /**
     * Written in place of the source's first two bytes; 0x02D0 is the new APP1 length for
     * four-digit sizes, 2 plus the byte count of the XMP text written after it, and grows with
     * any longer size.
     */
    private final byte[] header = new byte[]{
            (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) 0x02, (byte) 0xD0
    };

    private final String xmpHeaderString = "http://ns.adobe.com/xap/1.0/\000<?xpacket begin='";
    private final byte[] xmpBomBytes = new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
    private final String xmpBodyStart = "' id='W5M0MpCehiHzreSzNTczkc9d'?>\n<x:xmpmeta xmlns:x='adobe:ns:meta/' x:xmptk='Image::ExifTool 10.40'>\n<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>\n\n" +
            " <rdf:Description rdf:about=''\n  xmlns:GPano='http://ns.google.com/photos/1.0/panorama/'>\n  <GPano:CroppedAreaImageHeightPixels>";
    private final String xmpMiddle1 = "</GPano:CroppedAreaImageHeightPixels>\n  <GPano:CroppedAreaImageWidthPixels>";
    private final String xmpMiddle2 = "</GPano:CroppedAreaImageWidthPixels>\n  <GPano:FullPanoHeightPixels>";
    private final String xmpMiddle3 = "</GPano:FullPanoHeightPixels>\n  <GPano:FullPanoWidthPixels>";
    private final String xmpFooter = "</GPano:FullPanoWidthPixels>\n  <GPano:ProjectionType>equirectangular</GPano:ProjectionType>\n" +
            " </rdf:Description>\n</rdf:RDF>\n</x:xmpmeta><?xpacket end='w'?>";

    private void writeHeader(FileOutputStream out, int width, int height) throws IOException {
        int length = ((header[4] & 0xFF) << 8 | (header[5] & 0xFF))
                + 2 * (String.format("%04d", width).length() + String.format("%04d", height).length() - 8);
        out.write(header, 0, 4);
        out.write(length >> 8);
        out.write(length & 0xFF);
    }

    /**
     * Inserts a new APP1 XMP panorama segment right after SOI and keeps every original segment, so
     * a file that already has an APP1 ends up with two.
     */
    public boolean addPanoTag(String filePath, int width, int height) {

        try {
            FileInputStream in = new FileInputStream(filePath);
            FileOutputStream out = new FileOutputStream(filePath + ".tmp");
            byte[] buffer = new byte[1024];

            writeHeader(out, width, height);

            out.write(xmpHeaderString.getBytes());
            out.write(xmpBomBytes);
            out.write(xmpBodyStart.getBytes());
            // "%04d" keeps every size at least four characters wide; the APP1 length written with
            // the header counts the characters a value of 10000 or more, or a negative one, adds.
            out.write(String.format("%04d", height).getBytes());
            out.write(xmpMiddle1.getBytes());
            out.write(String.format("%04d", width).getBytes());
            out.write(xmpMiddle2.getBytes());
            out.write(String.format("%04d", height).getBytes());
            out.write(xmpMiddle3.getBytes());
            out.write(String.format("%04d", width).getBytes());
            out.write(xmpFooter.getBytes());

            // The first read is assumed to begin with the file's own SOI, so its first two bytes
            // are dropped because header already wrote one.
            int read = in.read(buffer);
            if (read > 2) {
                out.write(buffer, 2, read - 2);
                out.flush();
            }
            while((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
            in.close();
            out.close();

            // The source is deleted before the rename; if the rename fails, only the .tmp copy is
            // left.
            File file = new File(filePath);
            file.delete();
            File f = new File(filePath + ".tmp");
            if (!file.exists()) {
                f.renameTo(file);
            }

            return true;
        } catch (Exception e){
            Log.d(TAG, "e:"+e.toString());
            return false;
        }
    }

    /**
     * @brief: replace the Jpeg panorama pattern TAG.
     *         An existing APP1 segment of length 0x01B5 right after the SOI marker
     *         is replaced by a new XMP panorama tag.
     *
     * @param filePath: jpeg file path
     * @param width : jpeg resolution width
     * @param height : jpeg resolution  height
     * @return true if the tag was replaced
     */
    public boolean repalcePanoTag(String filePath, int width, int height) {
        try {
            FileInputStream in = new FileInputStream(filePath);
            FileOutputStream out = new FileOutputStream(filePath + ".tmp");
            byte[] buffer = new byte[1024];

            int read = in.read(buffer);
            // A read shorter than six bytes leaves the later checks looking at the buffer's zeros,
            // so the test fails and false is returned.
            if (!(buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xD8)) {
                Log.e(TAG, "input not valid Jpeg file.");
                return false;
            }

            // sample: FF D8 FF E1 01 B5 ..
            if (!(buffer[2] == (byte) 0xFF && buffer[3] == (byte) 0xE1 && buffer[4] == 0x01 && buffer[5] == (byte) 0xB5)) {
                Log.w(TAG, "not old pattern pano TAG, don't replace");
                return false;
            }

            writeHeader(out, width, height);

            out.write(xmpHeaderString.getBytes());
            out.write(xmpBomBytes);
            out.write(xmpBodyStart.getBytes());
            out.write(String.format("%04d", height).getBytes());
            out.write(xmpMiddle1.getBytes());
            out.write(String.format("%04d", width).getBytes());
            out.write(xmpMiddle2.getBytes());
            out.write(String.format("%04d", height).getBytes());
            out.write(xmpMiddle3.getBytes());
            out.write(String.format("%04d", width).getBytes());
            out.write(xmpFooter.getBytes());


            // 441 = 2 (SOI) + 2 (APP1 marker) + 0x1B5 (437) segment length, so the first read must
            // hold the whole old segment.
            if (read > 441) {
                // skip SOI and the old APP1 segment (2 + 2 + 0x1B5 bytes)
                out.write(buffer, 441, read - 441);
                out.flush();
            } else {
                Log.e(TAG, "Jpeg file not long enough, or read error.");
                return false;
            }
            while((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
            in.close();
            out.close();

            File file = new File(filePath);
            file.delete();
            File f = new File(filePath + ".tmp");
            if (!file.exists()) {
                f.renameTo(file);
            }

            return true;
        } catch (Exception e){
            Log.d(TAG, "e:"+e.toString());
            return false;
        }
    }
}
