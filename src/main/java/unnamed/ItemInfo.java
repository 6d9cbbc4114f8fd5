package unnamed;

/**
 * Информация об объекте с сервера и его функциональность
 */
public final class ItemInfo
{
    // ---------------------------------------
    // ----------------- PUBLIC --------------
    // ---------------------------------------
    
    /**
     * Идентификатор объекта
     */
    public int type;

    /**
     * Группа объекта
     */
    byte group;

    /** 
     * Флаги объекта 
     */
    byte flags = 0;

    /**
     * Дополнительный параметр
     */    
    public int tag;

    /**
     * Признак наличия особой функциональности у данного объекта
     */
    public boolean hasCode = false;
    
    /**
     * Целочислительные данные
     */
    public int[] intData;
    
    /**
     * Строковые данные
     */
    public String[] stringData;
    
    /**
     * Объектные данные
     */
    public Object[] objectData;
    
    /**
     * Диапазон значений параметров
     */
    int[] range = null;

    /**
     * Описания известных типов объектов: код в старших 16 битах,
     * группа в битах 8-15, флаги в младших 4 битах
     */
    private static final int[] LAYOUT =
    {
      2561,
      0,
      0,
      257,
      0,
      1537,
      512,
      1966145793,
      1966211329,
      1966276865,
      1966407937,
      1966342401,
      512,
      2561,
      1281,
      1966474497,
      1966540033,
      1966604545,
      1966670081,
      1966735617,
      1280,
      1280,
      1281,
      1281,
      1966802177,
      1281,
      1966933249,
      1966866689,
      1966997761,
      1967063297,
      1967129857,
      513,
      1793,
      1967194369,
      1967259905,
      1967325441,
      1967390977,
      1793,
      1967456513,
      1967522049,
      1967587585,
      1967784193,
      1967849729,
      1967915265,
      1967980801,
      1967719681
    };
    
    // ---------------------------------------
    
    /**
     * Конструктор
     * @param type - идентификатор объекта
     * @param intDataCount - количество целочисленных данных
     * @param stringDataCount - количество строковых данных
     */
    public ItemInfo(int type, int intDataCount, int stringDataCount)
    {
        this.type = type;

        if (this.type < 1000) 
        {
            int info = LAYOUT[this.type];
            
            this.group = (byte)(info >> 8 & 0xff);
            this.flags = (byte)(info & 0xf);
            this.hasCode = info >> 16 != 0;
        }
        if(intDataCount > 0)
        {
            intData = new int[intDataCount];
        }
        if(stringDataCount > 0)
        {
            stringData = new String[stringDataCount];
        }
    }

    /**
     * Возвращает код объекта
     * @return код объекта
     */
    public final int getCode()
    {
        int info = LAYOUT[this.type];
        return info >> 16;
    }
    
    /**
     * Запускает эффект объекта, если у него есть код
     * @param itemInfo - информация об объекте
     */
    public static void applyEffect(ItemInfo itemInfo)
    {
        int code = LAYOUT[itemInfo.type];
        code = (code >> 16 & 0xffff);
        if(code != 0)
        {
            Dice.taskEngine.hasTask(code, true);
            Dice.instance.repaint();
        }
    }
    
    /**
     * Позволяет установить все диапазоны значений для параметров
     * @param min - минимальное значение первого параметра
     * @param max - максимальное значение первого параметра
     * @param min2 - минимальное значение второго параметра
     * @param max2 - максимальное значение второго параметра
     */
    public final void setRange(int min, int max, int min2, int max2)
    {
        this.range = new int[]{min, max, min2, max2};
    }
}
