package app.audio;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import app.util.Logger;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// The namedLocalSocketPipes class is a utility class to get input and output stream pipes or socks that
// are based on a local socket, using only one socket descriptor
//
public class LocalSocketPipes  {
    //-------------------------------- constants-----------------------------------//

    public static final String TAG = "NLSP";

    //------------------------------- static members-------------------------------//

    public static String socketPath = "/brarotec/sockex/cpipe";

    /**
     * All state is static, so the process shares one server socket, one connection and one pair of
     * streams. startListening replaces all of them.
     */
    public static volatile LocalSocket socket;
    public static LocalServerSocket serverSocket;
    public static InputStream is;
    public static OutputStream os;

    //------------------------------- public statics--------------------------------//

    public static LocalServerSocket getServerSocket() {
        return serverSocket;
    }

    /**
     * Asks the current socket for a new stream each call instead of returning the stored is field.
     * Before a connection exists it returns null, because the failure is logged and swallowed.
     */
    public static InputStream getInputStream() {
        return openInputStream();
    }

    public static OutputStream getOutputStream() {
        return openOutputStream();
    }

    /**
     * If any close throws, the closes after it are skipped, but all four fields are still cleared.
     */
    public static void close() {
        try {
            if (socket != null) socket.close();
            if (is != null) is.close();
            if (os != null) os.close();
            if (serverSocket != null) serverSocket.close();
        } catch (Exception e) {
        }

        socket = null;
        is = null;
        os = null;
        serverSocket = null;
    }

    /**
     * Precondition: a connection has been accepted. Before that, socket is null.
     */
    public static FileDescriptor getFileDescriptor() {
        return socket.getFileDescriptor();
    }

    public static InputStream openInputStream() {
        try {
            return socket.getInputStream();
        } catch (Exception e) {
            Logger.log(e, Logger.message("Exception getting NLSP:getInputstream:"));
        }
        return null;
    }

    public static OutputStream openOutputStream() {
        try {
            return socket.getOutputStream();
        } catch (Exception e) {
            Logger.log(e, Logger.message("Exception getting NLSP:getOutputstream:"));
        }
        return null;
    }

    public static LocalSocket getSocket() {
        return socket;
    }

    // Opens the server socket and accepts a single connection on a background thread
    public static boolean startListening() {
        // Any earlier server socket or connection is closed first, so the path can be bound again.
        if (serverSocket != null || socket != null) close();
        try {
            serverSocket = new LocalServerSocket(socketPath);
        } catch (IOException e) {
            Logger.log(e, Logger.message("Exception creating NamedLocalSocketPipes:"));
            return false;
        }
        // Returns before a client connects. Until this thread stores the accepted socket, read and
        // write return -1.
        new Thread() {
            public void run() {
                try {

                    // Recreates the server socket if close() cleared it after it was created
                    // above.
                    if (getServerSocket() == null) {
                        setServerSocket(new LocalServerSocket(socketPath));
                    }
                    LocalSocket s = getServerSocket().accept();
                    LocalSocketPipes.setInputStream(s.getInputStream());
                    LocalSocketPipes.setOutputStream(s.getOutputStream());
                    LocalSocketPipes.setSocket(s);
                } catch (IOException e) {
                    Logger.log(e, Logger.message("accept failed:"));
                    return;
                }
            }
        }.start();
        return true;
    }

    public static LocalServerSocket setServerSocket(LocalServerSocket s) {
        serverSocket = s;
        return s;
    }

    /**
     * Returns len when the whole range is written. Returns -1 with no connection or on a logged
     * failure.
     */
    public static int write(byte[] buffer, int offset, int len) {
        if (socket == null) return -1;

        try {
            os.write(buffer, offset, len);
            return len;
        } catch (Exception e) {
            Logger.log(e, Logger.message("Write failed:"));
        }

        return -1;
    }

    public static LocalSocket setSocket(LocalSocket s) {
        socket = s;
        return s;
    }

    public static InputStream setInputStream(InputStream newis) {
        is = newis;
        return is;
    }

    public static OutputStream setOutputStream(OutputStream newos) {
        os = newos;
        return os;
    }

    /**
     * Returns the count read. Returns -1 at end of stream, with no connection, or on a logged
     * failure.
     */
    public static int read(byte[] buffer, int offset, int len) {
        if (socket == null) return -1;
        try {

            return is.read(buffer, offset, len);
        } catch (Exception e) {
            Logger.log(e, Logger.message("Read failed:"));
        }
        return -1;
    }

}
