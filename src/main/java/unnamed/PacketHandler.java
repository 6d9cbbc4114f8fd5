package unnamed;

/**
 * Интерфейс обработчика пакетов
 */
public interface PacketHandler
{
	/**
	 * Отправка пакета
	 * @param packet пакет
	 */
	int send( Packet packet );
	
	/**
	 * Принудительная отправка пакетов
	 */
	void flush();
	
	/**
	 * Открытие соединения
	 */
	void connect();
	
	/**
	 * Закрытие соединения
	 */
	void disconnect();
}
