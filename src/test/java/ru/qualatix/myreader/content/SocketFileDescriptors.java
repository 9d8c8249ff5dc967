package ru.qualatix.myreader.content;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Robolectric's ParcelFileDescriptor cannot wrap a JVM socket (fromSocket gives null): this shadow
 * reads the socket's whole reply into a temporary file and opens that instead, so a reader of the
 * descriptor sees what the other end wrote.
 */
@Implements(ParcelFileDescriptor.class)
public class SocketFileDescriptors extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket s) {
        try {
            File f = File.createTempFile("socket", ".txt");
            f.deleteOnExit();
            Files.copy(s.getInputStream(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            s.close();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
