package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Пакет
 */
public final class Packet
{
	// ---------------------------------------
	// ----------------- PUBLIC --------------
	// ---------------------------------------
	
	/**
	 * Ключ пакета
	 */
	public long key = 0;
	
	/**
	 * Команда пакета
	 */
	public byte command = -1;
	
	/**
	 * Количество объектов
	 */
	public byte itemCount = 0;
	
	/**
	 * Номер сообщения
	 */
	public int messageId;

	/**
	 * Время отправки пакета
	 */
	public int sentAt;

	// ---------------------------------------
	// ---------------- PRIVATE ----------------
	// ---------------------------------------
	
	/**
	 * Заголовок пакета пакета
	 */
    private byte[] header = {0, 0, 0, 0, 0, 0};

	/**
	 * Поток вывода
	 */
	private ByteArrayOutputStream buffer = null;
	
	/**
	 * Потомок потока вывода
	 */
	public DataOutputStream writer = null;
	
	/**
	 * Признак окончания записи в пакет
	 */
    private boolean finished = false;
    
	/**
	 * Позиция чтения из пакета
	 */
    public int readPos = 6;
	
	/**
	 * Данные
	 */
    public byte[] data;

	/**
	 * Открывает соединения 
	 */
	public static HttpConnection openConnection(String url, boolean gprs) throws IOException
	{
		/**
		 * IP-адрес прокси-сервера и его порт если используется GPRS соединение
		 */
		String proxy = gprs ? Config.proxyHost : null;
		
		/**
		 * Имя сервера
		 */
		String host = null;
		
		/**
		 * Используемый адрес подключения к серверу
		 */
		String address = url;
		
        if(proxy != null)
        {
	        int index = url.indexOf('/', 7);
	    
		    if(index >= 0)
	        {
		    	address = url.substring(0, 7) + proxy + url.substring(index);
			    host = url.substring(7, index);
		    }
	    }
    
	    // Создаем новое соединение
	    HttpConnection con = (HttpConnection) Connector.open(address);
	    
	    if(host != null)
	    {
            con.setRequestProperty("X-Online-Host", host);
	    }
	    
	    return con;
	}

    // ---------------------------------------
    // ---------------- LOWLEVEL ---------------
    // ---------------------------------------
	
	/**
	 * Конструктор
	 */
	public Packet()
	{
		try
        {
			/**
			 * Создаем буффер пакета
			 */
            this.buffer = new ByteArrayOutputStream(10);
            
            /**
             * Создаем поток вывода для записи в пакет
             */
            this.writer = new DataOutputStream(this.buffer);
            
            /**
             * Преднастройка заголовка пакета
             */
	        this.writer.write(header);
        }
        catch(IOException e)
        {
        }
	}
	
	public Packet(byte command)
	{
	    this();
        this.command = command;
	}
	
	public Packet(byte[] data, int offset, int lengthWord)
	{
        boolean compressed = lengthWord >>> 24 != 0;
        int length = lengthWord & 0xffffff;
        
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
        
		this.command = this.data[0];
        if(compressed)
        {        
            ByteArrayInputStream in = new ByteArrayInputStream(this.data);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream decoded = new DataOutputStream(buffer);
            try
            {
                in.skip(5);
                decoded.writeByte(this.command);
                decoded.writeInt(0);
                new LzwDecoder(in, buffer).decode();
                this.data = buffer.toByteArray();
            }
            catch(IOException e)
            {
                throw rethrow(e);
            }
            finally
            {
                try { decoded.close(); } catch(IOException ex) {}
                try {in.close();} catch(IOException ex2) {}
            }

            this.data[0] = this.command;
            writeLength(this.data.length, this.data, 1, 4);
        }
        this.itemCount = this.data[5];
	}
	
	public Packet(DataInputStream dis)
	{
		try
		{
	        this.command = dis.readByte();
	        int lengthWord = dis.readInt();
			boolean compressed = lengthWord >>> 24 != 0;
			int length = lengthWord & 0xffffff;
			if(length < 0 || length > 100000)
			{ 
				throw new Exception("Invalid packet: too large segment");
			}
	        if(compressed)
	        {
	            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	            DataOutputStream decoded = new DataOutputStream(buffer);
	            try
	            {
	                decoded.writeByte(this.command);
	                decoded.writeInt(0);
	                // The decoder reads ahead, so it gets only this packet's bytes, not the shared stream.
	                byte[] body = new byte[length - 5];
	                dis.readFully(body);
	                new LzwDecoder(new ByteArrayInputStream(body), buffer).decode();
	                this.data = buffer.toByteArray();
	            }
	            catch(IOException e)
	            {
	                throw rethrow(e);
	            }
	            finally
	            {
	                try { decoded.close(); } catch(IOException ex) {}
	            }

	            this.itemCount = this.data[5];
	            this.data[0] = this.command;
	            writeLength(this.data.length, this.data, 1, 4);
	        }
	        else
	        {
	            this.data = new byte[length];
	            try
	            {
	                dis.readFully(this.data, 5, length - 5);
	            }
	            catch(EOFException e)
	            {
	                throw new Exception("Данных об ошибке!");
	            }
	            this.itemCount = this.data[5];
			    this.data[ 0 ] = this.command;
			    writeLength(length, this.data, 1, 4);
	        }
		}
		catch(Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	// ---------------------------------------
    // ----------------- LOWLEVEL WRITE --------------
    // ---------------------------------------

    /**
     * Запись в поток логического значения
     * @param value - логическое значение 
     * @throws IOException
     */
	public final void writeBoolean(boolean value) throws IOException
	{
        this.writer.writeByte(1);
        this.writer.writeByte(value ? 1 : 0);
        this.itemCount++;
	}

    /** 
     * Запись в поток байта
     * @param value - байт
     * @throws IOException
     */
	public final void writeByte(byte value) throws IOException
	{
		this.writer.writeByte(2);
        this.writer.writeByte(value);
		this.itemCount++;
	}

    /**
     * Запись в поток integer числа
     * @param value - integer число
     * @throws IOException
     */
	public final void writeInt(int value) throws IOException
	{
		this.writer.writeByte(4);
		this.writer.writeByte(value >> 24);
		this.writer.writeByte((byte)(value >> 16));
		this.writer.writeByte((byte)(value >> 8));
		this.writer.writeByte((byte)value);
		this.itemCount++;
	}

    /** 
     * Запись в поток short числа
     * @param value - short число
     * @throws IOException
     */
	public final void writeShort(short value) throws IOException
	{
		this.writer.writeByte(6);
		this.writer.writeByte((byte)(value >> 8));
		this.writer.writeByte((byte)value);
		this.itemCount++;
	}

    /** 
     * Запись в поток long числа
     * @param value - long число
     * @throws IOException
     */
	public final void writeLong(long value) throws IOException
	{
		this.writer.writeByte(5);
		this.writer.writeByte((byte)(value >> 56));
		this.writer.writeByte((byte)(value >> 48));
		this.writer.writeByte((byte)(value >> 40));
		this.writer.writeByte((byte)(value >> 32));
		this.writer.writeByte((byte)(value >> 24));
		this.writer.writeByte((byte)(value >> 16));
		this.writer.writeByte((byte)(value >> 8));
		this.writer.writeByte((byte)value);
		this.itemCount++;
	}

    /** 
     * Запись в поток строки
     * @param value - строка
     * @throws IOException
     */
	public final void writeString(String value) throws IOException
	{
		this.writer.writeByte(7);
		this.writer.writeUTF(value == null ? "" : value);
		this.itemCount++;
	}

    /**
     * Записывает в аоток массив байтов
     * @param bytes - массив байтов
     * @throws IOException
     */
	public final void writeBytes(byte[] bytes) throws IOException
	{
        this.writer.writeByte(18);
        if(bytes == null)
        {
			this.writer.writeByte(0);
			this.writer.writeByte(0);
        }
		else
		{
			this.writer.writeByte((byte)(bytes.length >> 8));
			this.writer.writeByte((byte)(bytes.length));

			for(int i = 0; i < bytes.length; i++)
			{
				this.writer.writeByte(bytes[i]);
			}
        }
		this.itemCount++;
	}
	
    /** 
     * Записывает в поток массив integer чисел
     * @param integers - массив integer чисел
     * @throws IOException
     */
	public final void writeIntArray(int[] integers) throws IOException
	{
		this.writer.writeByte(20);
		
		if(integers == null)
		{
			this.writer.writeByte(0);
			this.writer.writeByte(0);
		}
		else
		{
			this.writer.writeByte((byte)(integers.length >> 8));
			this.writer.writeByte((byte)(integers.length));
		
			for(int i = 0; i < integers.length; i++)
			{
				this.writer.writeByte(integers[i] >> 24);
				this.writer.writeByte((byte)(integers[i] >> 16));
				this.writer.writeByte((byte)(integers[i] >> 8));
				this.writer.writeByte((byte)integers[i]);
			}
		}
		
		this.itemCount++;
	}

    // ---------------------------------------
    
	/**
	 * Закрывает пакет на запись и подготавливает к отправке
	 */
    public final void finish()
    {
        if(this.finished)
        {
        	return;
        }
        
    	this.finished = true;
		
    	try { writer.flush(); } catch(Exception e) { }
    	data = buffer.toByteArray();
    	try { writer.close(); } catch(IOException e) { }
        buffer = null;
        writer = null;
        data[0] = command;
        data[5] = itemCount;
        writeLength(data.length, data, 1, 4);
    }
	
    // ---------------------------------------
    // ----------------- LOWLEVEL READ --------------
    // ---------------------------------------
    
    /**
     * Чтение из пакета логического значения
     * @return логическое значение 
     */
	public final boolean readBoolean()
	{
        readPos += 2;
        return (data[readPos - 1] & 1) == 1;
	}
	
    /**
     * Чтение из пакета байта
     * @return байт
     */
	public final byte readByte()
	{
		readPos += 2;
        return data[readPos - 1];
	}

    /**
     * Чтение из пакета integer числа
     * @return integer число
     */
	public final int readInt()
	{
		readPos += 5;
        return (int)readUnsigned(data, readPos - 4, 4);
	}
	
    /**
     * Чтение из пакета short числа
     * @return short число
     */
	public final short readShort()
	{
		readPos += 3;
        return (short)readUnsigned(data, readPos - 2, 2);
	}
	
    /**
     * Чтение из пакета строки
     * @return строка
     */
	public final String readString()
	{
		return readStringBody(data[readPos ++]);
	}
	
	/**
	 * Универсальное чтение строки
	 * @param type тип строки
	 * @return считанная строка
	 */
	private String readStringBody(byte type)
	{
		try
		{
			final int len = (int)readUnsigned(data, readPos, 2) + 2;
			final int offs = readPos;
			readPos += len;
			if(type == 7)
			{
				DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(data, offs, len));
				return dis.readUTF();
			}
			else
			{
				readPos += 2;
				int n = (len - 4) / 2;
				if(n == 0) return "";
				char[] chars = new char[n];
				for(int i = 0, k = offs + 4;i < n;i ++, k += 2)
				{
					chars[i] = (char)((data[k] & 0xFF) + ((data[k + 1] & 0xFF) << 8));
				}
				return new String(chars);
			}
		}
		catch(Exception e)
		{
		}
		return "";
	}

    /**
     * Чтение из пакета массива логических значений
     * @return массив логических значений
     */
	public final boolean[] readBooleanArray()
	{ 
		readPos ++;
		int count = (int)readUnsigned(data, readPos, 2);
		readPos += 2;
		boolean[] result = new boolean[count];
		for(int i = 0;i < count;i ++)
		{
            result[ i ] = (data[readPos ++] & 1) == 1;
		}
		return result;
	}

    /**
     * Чтение из пакета массива байтов
     * @return массив байтов
     */
	public final byte[] readBytes()
	{ 
		readPos ++;
		int count = (int)readUnsigned(data, readPos, 2);
		readPos += 2;
		byte[] result = new byte[count];
        System.arraycopy(data, readPos, result, 0, count);
		readPos += count;
		return result;
	}

    /**
     * Чтение из пакета массива integer число
     * @return массив integer число
     */
	public final int[] readIntArray()
	{
		readPos ++;
		int count = (int)readUnsigned(data, readPos, 2);
		readPos += 2;
		int[] result = new int[count];
		for(int i = 0;i < count;i ++)
		{
		    result[i] = ((data[readPos] & 0xFF) << 24) |
		    			((data[readPos + 1] & 0xFF) << 16) |
		    			((data[readPos + 2] & 0xFF) << 8) |
		    			(data[readPos + 3] & 0xFF);
            readPos += 4; 
		}
		return result;
	}

    /**
     * Чтение из пакета массива short чисел
     * @return массив short чисел
     */
	public final short[] readShortArray()
	{
		readPos ++;
		int count = (int)readUnsigned(data, readPos, 2);
		readPos += 2;
		short[] result = new short[count];
		for(int i = 0;i < count;i ++)
		{
		    result[ i ] = (short)(( (data[readPos] & 0xFF) << 8) | (data[readPos + 1] & 0xFF));
		    readPos += 2; 
		}
		return result;
	}
	
    /**
     * Чтение из пакета массивы строк
     * @return массива строк
     */
	public final String[] readStringArray()
	{
		byte strType = (byte) (data[readPos] - 0x10);
		readPos ++;
		int count = (int)readUnsigned(data, readPos, 2);
		readPos += 2;
		String[] result = new String[count];
		for(int i = 0;i < count;i ++)
		{
			result[i] = readStringBody(strType);
		}
		return result;
	}
	
	/**
	 * Преобразование набора байтов
	 * в число
	 * @param b набор байтов
	 * @param offset отступ
	 * @param size количество
	 * @return число
	 */
    public static long readUnsigned(byte[] b, int offset, int size)
    {
        long result = 0;
        for(int i = 0; i < size; i++)
        {
            result <<= 8;
            result |= b[offset + i] & 0xFF;
        }
        return result;
    }

	/**
	 * Сохранение в структуру пакета некотрого значения
	 * @param length значение
	 * @param target структра пакета
	 * @param offset отступ
	 * @param size размер
	 */
    private static void writeLength(int length, byte[] target, int offset, int size)
    {
        for(int i = size - 1; i>=0; --i)
        {
            target[offset + i] = (byte)length;
            length >>= 8;
        }
    }
	
	/**
	 * Проверка равенства двух пакетов
	 */
    public final boolean equals(Object other)
    {
        if(other == null || !(other instanceof Packet))
        {
            return false;
        }
        return ((Packet)other).key == key;
    }

    /**
     * Пробрасывает исключение без объявления его в сигнатуре
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
