package unnamed;

import java.util.Vector;

import pip.iTimesMIDlet;

/**
 * Отправщик пакетов
 */
public final class PacketSender implements Runnable
{
	// ---------------------------------------
	// ----------------- PUBLIC --------------
	// ---------------------------------------
	
    /**
     * Запуск отправщика пакетов
     */
    public static void start(PacketHandler handler)
    {
    	PacketSender.handler = handler;
    	
        if(instance == null)
	    {
	        instance = new PacketSender();
	    }
    }
    
    // ---------------------------------------
    // ---------------- PRIVATE --------------
    // ---------------------------------------
    
    /**
     * Ссылка на единственный отрпавщик пакетов
     */
    private static PacketSender instance;
    
    /**
     * Пакеты на обработку
     */
    static Vector outgoing;
    
    /**
     * Обработчик исходящих пакетов
     */
    private static PacketHandler handler = null;
    
    /**
     * Ожидаемые пакеты
     */
    static Vector sentPackets = new Vector();
    
    static
    {
        outgoing = new Vector();
    }
    
    /**
     * Конструктор
     */
    private PacketSender()
    {
        new Thread(this).start();
    }
    
	/**
	 * Удаляет отправленные пакеты, которые не пришли в
	 * течение 60 секунд
	 */
	private static void removeStale()
	{
        Vector stalePackets = new Vector();
        
        int now = (int)System.currentTimeMillis();
        
		for(int i = 0; i < sentPackets.size(); i++)
		{
            Packet packet = (Packet)sentPackets.elementAt(i);
			
			if(now - packet.sentAt > 60 * 1000)
			{
			    stalePackets.addElement(packet);
			}
		}
		
        for(int i = 0; i < stalePackets.size(); i++)
        {
            Packet packet = (Packet)stalePackets.elementAt(i);
            sentPackets.removeElement(packet);
        }
    }
	
	/**
	 * Упаковка ключа для поиск пакета в массиве отправленных пакетов
	 * (тип в ключе всегда равен 11)
	 * @param type тип пакета
	 * @param op операция
	 * @param value значение
	 * @return упакованный ключ
	 */
	public static long packKey(byte type, short op, short value)
	{
	    return ((long)11) << 32 | (((long)op & 0xFFFF) << 16 | ((long)value & 0xFFFF));
	}
	
    /**
     * Отправка пакетов
     */
    public final void run()
    {
        // Пока приложение активно
        while(iTimesMIDlet.instance.running)
        {
            try
			{
		        if(handler != null)
		        { 
			        // Получаем пакет
			        Packet packet = outgoing.size() == 0 ? null :
			            (Packet)outgoing.firstElement();

			        if(packet != null)
			        {
			        	outgoing.removeElement(packet);
        	
                        // Отправляем пакет
			            handler.send(packet);
			        
                        // Отмечаем время отправки
                        packet.sentAt = (int)System.currentTimeMillis();
                        
            		    // Добавляем пакет в список ожидаемых
                        sentPackets.addElement(packet);
			        }
                    else
                    {
                        removeStale();
                    }
		        }
		        else
		        {
                    removeStale();
		        }
			}
			catch(Throwable e) 
			{
			    try
                {
                    Thread.sleep(50);
                }
                catch(InterruptedException e1)
                {
                }
				continue; 
			}
            
			try
            {
                Thread.sleep(50);
            }
            catch(InterruptedException e)
            {
            }
        }
    }
}
