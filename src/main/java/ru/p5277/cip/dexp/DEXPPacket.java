/*
 * Decodes a binary DEXP packet from a byte array: an 80-byte header holding magic, sequence
 * number, flags, function code, body size, source id and key, then an optional body of up to 512
 * bytes. The parsing constructor reads multi-byte fields big-endian, checks each length before
 * copying, and throws ParseException at the first violation. The no-argument constructor leaves
 * every field unset.
 */
package ru.p5277.cip.dexp;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class DEXPPacket
{
    /**
     * Body bytes are copied starting at this offset.
     */
    public final static int HEADER_SIZE = 80;
    public final static int BODY_MAX_SIZE = 512;
    public final static int MAGIC = 0xDEDE; //1101111011011110

    /* Заголовок пакета */
    private short sn;           //0x0002 Порядковый номер запроса.
    private short flags;        //0x0004 Специальный флаг.
    private ECode code;         //0x0006 Код функции (тип сообщения).
    private int reserved;       //0x0008 Зарезервировано.
    private short bodySize;     //0x000C Размер тела сообщения.
    private String uid;         //0x0010 Идентификатор источника (длины uid и ключа в 0x000E и 0x000F).
    private byte[] key;         //0x0030 Ключ безопасности.

    /* Тело сообщения */
    private byte[] bodyData;

    public DEXPPacket ()
    {

    }

    public DEXPPacket (byte[] bytes) throws ParseException
    {
        // Sixteen bytes is the minimum that reaches the uid and key length bytes at offsets 14 and
        // 15.
        if (null == bytes || bytes.length < 16)
        {
            throw new ParseException ("Wrong packet size", 0);
        }

        /* MAGIC */
        int magic = (bytes [0] & 0xFF) * 256 + (bytes [1] & 0xFF);
        // Two big-endian bytes 0xDE, 0xDE give 222*256+222 = 57054, which equals MAGIC.
        if (magic != MAGIC)
        {
            throw new ParseException ("Wrong MAGIC", 0);
        }

        /* SN */
        this.sn = (short)((bytes [2] & 0xFF) * 256 + (bytes [3] & 0xFF));
        /* Flags */
        this.flags = (short)((bytes [4] & 0xFF) * 256 + (bytes [5] & 0xFF));
        /* Code */
        this.code = ECode.fromInt ((bytes [6] & 0xFF) * 256 + (bytes [7] & 0xFF));
        /* Body size */
        this.bodySize = (short)((bytes [12] & 0xFF) * 256 + (bytes [13] & 0xFF));
        // The short cast turns sizes above 32767 negative, so they are rejected; a nonzero body
        // must fit after the header, e.g. size 256 needs at least 336 input bytes.
        if (this.bodySize < 0 || this.bodySize > BODY_MAX_SIZE
                || (0 != this.bodySize && HEADER_SIZE + this.bodySize > bytes.length))
        {
            throw new ParseException ("Wrong body size", 11);
        }

        // Java bytes are signed, so a length byte of 0x80 or more reads as negative and fails the
        // checks below.
        int uidStrLen = bytes [14];
        int keyStrLen = bytes [15];

        if (uidStrLen < 0 || 16 + uidStrLen > bytes.length)
        {
            throw new ParseException ("Wrong uid size", 14);
        }

        // A zero key length passes even when the array ends before offset 48.
        if (keyStrLen < 0 || (0 != keyStrLen && 48 + keyStrLen > bytes.length))
        {
            throw new ParseException ("Wrong key size", 15);
        }

        // An empty uid becomes an empty string, while key and bodyData stay null when their
        // lengths are zero.
        if (0 == uidStrLen) 
            this.uid = "";
        else
        {
            this.uid = new String (bytes, 16, uidStrLen, StandardCharsets.US_ASCII);
        }

        if (0 != keyStrLen)
        {
            this.key = new byte [keyStrLen];
            System.arraycopy (bytes, 48, this.key, 0, keyStrLen);
        }

        if (0 != this.bodySize)
        {
            this.bodyData = new byte [this.bodySize];
            System.arraycopy (bytes, HEADER_SIZE, this.bodyData, 0, this.bodySize);
        }
    }

    public String getUId ()
    {
        return this.uid;
    }

    public ECode getCode ()
    {
        return this.code;
    }

    //<editor-fold desc="Getters & setters">
    public byte[] getBodyData()
    {
        // Null when the body size was zero or the packet came from the no-argument constructor.
        return bodyData;
    }
    //</editor-fold>
}
