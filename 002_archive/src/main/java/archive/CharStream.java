/*
 * Buffers characters from a Reader in a circular array and records the line and column of each
 * one, so a tokenizer can read ahead, back up and fetch the text and position of the current
 * token. readChar takes characters from the buffer, calling fillBuff to read more and
 * updateLineColumn to stamp positions. beginToken marks where a token starts, and fillBuff wraps
 * or grows the buffer so characters from tokenBegin onward are not overwritten. backup rewinds
 * bufferPos so that readChar replays those characters without counting their positions again.
 */
package archive;

import java.io.IOException;
import java.io.Reader;

public class CharStream {

    int bufferSize;
    /**
     * Highest index fillBuff may read up to; after the buffer wraps it is capped at tokenBegin so
     * reads stop short of the current token.
     */
    int bufferLimit;
    /**
     * Index of the current token's first character, or -1 while beginToken reads it, which lets
     * fillBuff wrap to 0 freely.
     */
    int tokenBegin;
    /**
     * Index of the last character handed out; -1 before the first read so the first increment
     * lands on 0.
     */
    public int bufferPos = -1;
    protected int[] bufferLine;
    protected int[] bufferColumn;
    protected int column = 0;
    protected int line = 1;
    protected boolean prevCharIsCR = false;
    protected boolean prevCharIsLF = false;
    protected Reader inputStream;
    protected char[] buffer;
    /**
     * One past the last slot filled from the reader; readChar refills once bufferPos reaches it.
     */
    protected int bufferFill = 0;
    /**
     * Number of backed-up characters that readChar will replay before reading new ones.
     */
    protected int pendingBackup = 0;
    protected int tabSize = 8;

    /**
     * Grows all three arrays by 2048 and moves the current token to index 0. When wrapAffected,
     * the token runs past the end and continues at the start: with bufferSize 4096, tokenBegin
     * 4000 and bufferPos 50, slots 4000-4095 go to 0-95, slots 0-49 go to 96-145, and bufferPos
     * and bufferFill become 146. Otherwise only the tail from tokenBegin is copied, and positions
     * shift down by tokenBegin.
     */
    protected void expandBuffer(boolean wrapAffected) {
        char[] newBuffer = new char[bufferSize + 2048];
        int[] newBufferLine = new int[bufferSize + 2048];
        int[] newBufferColumn = new int[bufferSize + 2048];

        try {
            if (wrapAffected) {
                System.arraycopy(
                    buffer, tokenBegin, newBuffer, 0, bufferSize - tokenBegin
                );
                System.arraycopy(
                    buffer, 0, newBuffer, bufferSize - tokenBegin, bufferPos
                );
                buffer = newBuffer;
                System.arraycopy(
                    bufferLine, tokenBegin, newBufferLine, 0,
                    bufferSize - tokenBegin
                );
                System.arraycopy(
                    bufferLine, 0, newBufferLine,
                    bufferSize - tokenBegin, bufferPos
                );
                bufferLine = newBufferLine;
                System.arraycopy(
                    bufferColumn, tokenBegin, newBufferColumn, 0,
                    bufferSize - tokenBegin
                );
                System.arraycopy(
                    bufferColumn, 0, newBufferColumn,
                    bufferSize - tokenBegin, bufferPos
                );
                bufferColumn = newBufferColumn;
                bufferFill = bufferPos += (bufferSize - tokenBegin);
            } else {
                System.arraycopy(
                    buffer, tokenBegin, newBuffer, 0, bufferSize - tokenBegin
                );
                buffer = newBuffer;
                System.arraycopy(
                    bufferLine, tokenBegin, newBufferLine, 0,
                    bufferSize - tokenBegin
                );
                bufferLine = newBufferLine;
                System.arraycopy(
                    bufferColumn, tokenBegin, newBufferColumn, 0,
                    bufferSize - tokenBegin
                );
                bufferColumn = newBufferColumn;
                bufferFill = bufferPos -= tokenBegin;
            }
        } catch (Throwable t) {
            // Any failure in the copies surfaces as an Error that carries only the message.
            throw new Error(t.getMessage());
        }

        bufferSize += 2048;
        bufferLimit = bufferSize;
        tokenBegin = 0;
    }

    /**
     * Makes room when the fill point has reached bufferLimit, then reads as much as fits below the
     * limit. At the physical end it wraps to 0 if the token starts past 2048 (capping the limit at
     * tokenBegin) or if no token is held, and grows the buffer otherwise. Once wrapped, it reopens
     * the full buffer, grows with wrapping if fewer than 2048 free slots lie before the token, or
     * caps the limit at tokenBegin.
     */
    protected void fillBuff() throws IOException {
        if (bufferFill == bufferLimit) {
            if (bufferLimit == bufferSize) {
                if (tokenBegin > 2048) {
                    bufferFill = 0;
                    bufferPos = 0;
                    bufferLimit = tokenBegin;
                } else if (tokenBegin < 0) {
                    bufferFill = 0;
                    bufferPos = 0;
                } else {
                    expandBuffer(false);
                }
            } else if (bufferLimit > tokenBegin) {
                bufferLimit = bufferSize;
            } else if ((tokenBegin - bufferLimit) < 2048) {
                expandBuffer(true);
            } else {
                bufferLimit = tokenBegin;
            }
        }

        int read;
        try {
            // Read and store the amount requested.
            read = inputStream.read(buffer, bufferFill, bufferLimit - bufferFill);

            // Check for EOF.
            if (read == -1) {
                // End of input is reported as an IOException after the reader is closed.
                inputStream.close();
                throw new IOException();
            }
            bufferFill += read;

        } catch (IOException e) {
            // Undoes readChar's increment so bufferPos points at the last real character;
            // backup(0) turns -1 into bufferSize - 1. If beginToken was reading, the token is
            // anchored there so getImage still works.
            bufferPos--;
            this.backup(0);
            if (tokenBegin == -1) {
                tokenBegin = bufferPos;
            }
            throw e;
        }
    }

    /**
     * Clearing tokenBegin first tells fillBuff that no token needs protecting, so the buffer may
     * wrap to 0; afterwards the token starts at the character just read.
     */
    public char beginToken() throws IOException {
        tokenBegin = -1;
        char c = readChar();
        tokenBegin = bufferPos;
        return c;
    }

    /**
     * The line advances on the character after a LF, or after a CR not followed by LF, so CRLF
     * counts as one break; line += (column = 1) resets the column and adds one line.
     */
    protected void updateLineColumn(char c) {
        column++;

        if (prevCharIsLF) {
            prevCharIsLF = false;
            line += (column = 1);
        } else if (prevCharIsCR) {
            prevCharIsCR = false;
            if (c == '\n') {
                prevCharIsLF = true;
            } else {
                line += (column = 1);
            }
        }

        switch(c) {
        case '\r' :
            prevCharIsCR = true;
            break;
        case '\n' :
            prevCharIsLF = true;
            break;
        case '\t' :
            // Tabs jump to the next multiple of tabSize: at column 3 with tabSize 8, column
            // becomes 2, then 2 + 6 = 8, so the next character is at 9.
            column--;
            column += (tabSize - (column % tabSize));
            break;
        default :
            break;
        }

        // Positions are stored per slot, so the begin and end getters and replayed characters need
        // no recount.
        bufferLine[bufferPos] = line;
        bufferColumn[bufferPos] = column;
    }


    /**
     * Read a character.
     */
    public char readChar() throws IOException {
        // Return backed-up characters first.
        if (pendingBackup > 0) {
            pendingBackup--;
            // Wraps circularly; replayed characters keep the line and column stored when they were
            // first read.
            if (++bufferPos == bufferSize) {
                bufferPos = 0;
            }
            return buffer[bufferPos];
        }

        // Refill the buffer when it is used up.
        if (++bufferPos >= bufferFill) {
            fillBuff();
        }

        char c;
        c = buffer[bufferPos];
        updateLineColumn(c);
        return c;
    }

    public int getEndColumn() {return bufferColumn[bufferPos];}
    public int getEndLine() {return bufferLine[bufferPos];}
    public int getBeginColumn() {return bufferColumn[tokenBegin];}
    public int getBeginLine() {return bufferLine[tokenBegin];}

    /**
     * Rewinds circularly: bufferPos 1 backed up by 3 with bufferSize 4096 gives 4094.
     */
    public void backup(int amount) {
        pendingBackup += amount;
        if ((bufferPos -= amount) < 0) {
            bufferPos += bufferSize;
        }
    }

    /**
     * Constructs a CharStream supplying the reader, starting line
     * and column index, and buffer size required.
     *
     * @param reader      Input reader.
     * @param startLine   Line to start.
     * @param startColumn Starting column to start.
     * @param bufferSize  Size of cache buffer.
     */
    public CharStream(
        Reader reader,
        int    startLine,
        int    startColumn,
        int    bufferSize
    ) {
        inputStream = reader;
        line = startLine;
        // One less than startColumn because updateLineColumn increments before storing, so the
        // first character gets startColumn.
        column = startColumn - 1;

        this.bufferSize = bufferSize;
        this.bufferLimit = bufferSize;
        buffer = new char[bufferSize];
        bufferLine = new int[bufferSize];
        bufferColumn = new int[bufferSize];
    }

    public CharStream(Reader reader, int startLine, int startColumn) {
        this(reader, startLine, startColumn, 4096);
    }

    public void reInit(
        Reader reader, int startLine, int startColumn, int bufferSize
    ) {
        inputStream = reader;
        line = startLine;
        column = startColumn - 1;

        // The arrays are reused when the requested size matches; only the position state below is
        // reset.
        if (buffer == null || bufferSize != buffer.length) {
            this.bufferSize = bufferSize;
            this.bufferLimit = bufferSize;
            buffer = new char[bufferSize];
            bufferLine = new int[bufferSize];
            bufferColumn = new int[bufferSize];
        }

        prevCharIsCR = false;
        prevCharIsLF = false;
        bufferFill = 0;
        pendingBackup = 0;
        tokenBegin = 0;
        bufferPos = -1;
    }

    public void reInit(Reader reader, int startLine, int startColumn) {
        reInit(reader, startLine, startColumn, 4096);
    }

    /**
     * When the token wraps, joins the tail and the head: tokenBegin 4090, bufferPos 2 and
     * bufferSize 4096 give 6 + 3 = 9 characters.
     */
    public String getImage() {
        if (bufferPos >= tokenBegin) {
            return new String(buffer, tokenBegin, (bufferPos - tokenBegin + 1));
        } else {
            return new String(buffer,tokenBegin, (bufferSize - tokenBegin))
                + new String(buffer, 0, bufferPos + 1);
        }
    }
}

// EOF
