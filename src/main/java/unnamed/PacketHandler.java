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
	 * Закрытие соединения: уходит пакет выхода, затем поток отправки останавливается
	 */
	void close();
	
	/**
	 * Открытие соединения
	 */
	void connect();
	
	/**
	 * Сообщает о запросах, ответ на которые не пришёл в течение минуты
	 */
	void checkTimeouts();
}
