package logging;

public abstract class AppLoggerFactory {
    public static AppLogger getLogger(Class<?> type) {
        return new AppLogger(type.getSimpleName());
    }
}
