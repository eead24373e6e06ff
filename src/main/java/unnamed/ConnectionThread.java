/*
 * Keeps one line-based text connection to the server contact alive on its own thread, which the
 * constructor starts. On each one-second tick, run either reconnects when retryAt is due, sending
 * a HELO line built from the contact's payload, or reads waiting bytes into a line and hands each
 * line not starting with OK to the worker. When nothing arrives by pingDueAt, it sends PING and
 * waits up to 60 seconds for any line. retryAt, pingDueAt, responseDeadline and missedPings carry
 * that state between ticks, and the loop ends when running is cleared or the client is exiting.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectionThread implements Runnable {
    private final ByteReader worker;

    public DataInputStream input;

    public StreamConnection connection;

    public boolean running;

    public Contact server;

    public long retryAt;

    public OutputStream output;

    public int pingIntervalMs;

    public long pingDueAt;

    public int missedPings;

    public long responseDeadline;

    public ConnectionThread(ByteReader worker, Contact contact) {
        this.worker = worker;
        running = true;
        server = contact;
        // The config value is taken as seconds with 10 as the default; zero or a negative value
        // becomes 75, so 10 gives a pingIntervalMs of 10000.
        int i = ByteReader.getConfig().getIntValue(201, 10);
        if (i <= 0) {
            i = 75;
        }
        pingIntervalMs = i * 1000;
        // The thread starts only after every field above is set, because run reads server and
        // pingIntervalMs straight away.
        new Thread(this).start();
    }

    /**
     * Closes input, output and connection in that order, nulling each field even when its close
     * throws, so a second call finds nothing left to close.
     */
    public final void close2() {
        if (this.input != null) {
            try {
                this.input.close();
                input = null;
            } catch (Exception exception) {
                input = null;
            }
        }
        if (this.output != null) {
            try {
                this.output.close();
                output = null;
            } catch (Exception exception1) {
                output = null;
            }
        }
        if (this.connection != null) {
            try {
                this.connection.close();
                connection = null;
            } catch (Exception exception2) {
                connection = null;
            }
        }
    }


    public final void run() {
        // i and ac1 survive across ticks, so a line split over several reads keeps building in the
        // same buffer.
        int i = 0;
        char[] ac1 = new char[100];
        // Setting retryAt to now makes the first tick connect at once.
        retryAt = System.currentTimeMillis();
        while (!ChatClient.exiting && running) {
            try {
                boolean flag = false;
                try {
                    Thread.sleep(1000L);
                } catch (Exception exception1) {
                }
                long l = System.currentTimeMillis();
                // A nonzero retryAt means there is no live connection; until that time is reached
                // the tick does nothing else.
                if (retryAt != 0L) {
                    if (l < retryAt) {
                        continue;
                    }
                    close2();
                    try {
                        connection = (StreamConnection) Connector.open(server.realName);
                        input = connection.openDataInputStream();
                        output = connection.openOutputStream();
                        // The first two bytes of the payload hold the length of the HELO argument
                        byte abyte0[] = server.payload;
                        // The length is big-endian: payload bytes 0x00 0x05 give j = 5, so the
                        // argument is bytes 2 through 6.
                        int j = (abyte0[0] & 0xff) * 256;
                        j += ((abyte0[1] & 0xff));
                        String s = new String(abyte0, 2, j);
                        String s1 = new StringBuffer().append("HELO ").append(s).append("\r\n").toString();
                        output.write(s1.getBytes());
                        output.flush();
                        flag = true;
                    } catch (Exception exception2) {
                        close2();
                    }
                    // Success clears all ping state and schedules the first ping one interval
                    // later; failure waits 60 seconds before trying again.
                    if (flag) {
                        responseDeadline = 0L;
                        missedPings = 0;
                        retryAt = 0L;
                        pingDueAt = System.currentTimeMillis() + pingIntervalMs;
                    } else {
                        retryAt = l + 60000L;
                    }
                }
                String s2 = null;
                // After a failed connect, input is null, so this call throws and the outer catch
                // keeps the 60-second retry.
                int k = input.available();
                if (k > 0) {
                    // Only bytes already available are read, stopping at the first newline, so any
                    // bytes after it wait for the next tick.
                    for (int i1 = 0; i1 < k; i1++) {
                        char c = (char) input.readByte();
                        if (c == '\r') {
                            continue;
                        }
                        // When the buffer is full it doubles, from 100 to 200 chars, and keeps the
                        // partial line.
                        if (i == ac1.length) {
                            char[] ac2 = new char[i * 2];
                            System.arraycopy(ac1, 0, ac2, 0, i);
                            ac1 = ac2;
                        }
                        ac1[i] = c;
                        if (ac1[i] == '\n') {
                            // The line excludes the newline, and carriage returns were already
                            // skipped above.
                            s2 = new String(ac1, 0, i);
                            i = 0;
                            break;
                        }
                        i++;
                    }
                }
                if (s2 != null) {
                    // Any received line proves the link is alive, so it resets all ping state and
                    // skips this tick's ping checks.
                    pingDueAt = System.currentTimeMillis() + pingIntervalMs;
                    responseDeadline = 0L;
                    missedPings = 0;
                    retryAt = 0L;
                    if (!s2.startsWith("OK")) {
                        worker.handleCirLine(s2);
                    }
                    continue;
                }
                if (pingDueAt != 0L && l > pingDueAt) {
                    boolean flag1 = false;
                    try {
                        output.write("PING\r\n".getBytes());
                        output.flush();
                        flag1 = true;
                    } catch (Exception exception3) {
                    }
                    long deadline;
                    // A failed write counts a miss and leaves pingDueAt at now, so the next tick
                    // tries again; a sent ping waits 60 seconds for any line.
                    if (!flag1) {
                        missedPings++;
                        deadline = 0L;
                        pingDueAt = l;
                    } else {
                        deadline = l + 60000L;
                        pingDueAt = 0L;
                    }
                    responseDeadline = deadline;
                }
                // If no line arrives before the deadline, a miss is counted and a ping is due at
                // once; the next ping sent replaces the deadline.
                if (responseDeadline != 0L && l > responseDeadline) {
                    missedPings++;
                    pingDueAt = l;
                }
                // Too many unanswered pings: drop the connection and reconnect later
                if (missedPings > 2) {
                    // The third miss triggers this; clearing pingDueAt stops pings until a
                    // reconnect succeeds.
                    close2();
                    pingDueAt = 0L;
                    retryAt = l + 60000L;
                }
            } catch (Exception exception) {
                // Any other failure, such as a read error, schedules a reconnect; the old streams
                // are closed when that reconnect begins.
                retryAt = System.currentTimeMillis() + 60000L;
            }
        }
        close2();
    }
}
