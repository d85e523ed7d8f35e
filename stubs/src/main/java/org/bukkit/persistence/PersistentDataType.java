/* Stand-in for the Bukkit API type org.bukkit.persistence.PersistentDataType, which no registry here serves: only the members MailboxGUI calls. */
package org.bukkit.persistence;

/**
 * How a value is kept in a persistent data container: P is the stored (primitive) type, C the
 * type callers read and write.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Short, Short> SHORT = new PrimitivePersistentDataType<>(Short.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<Float, Float> FLOAT = new PrimitivePersistentDataType<>(Float.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new PrimitivePersistentDataType<>(byte[].class);
    PersistentDataType<int[], int[]> INTEGER_ARRAY = new PrimitivePersistentDataType<>(int[].class);
    PersistentDataType<long[], long[]> LONG_ARRAY = new PrimitivePersistentDataType<>(long[].class);
    PersistentDataType<PersistentDataContainer, PersistentDataContainer> TAG_CONTAINER =
            new PrimitivePersistentDataType<>(PersistentDataContainer.class);
    PersistentDataType<PersistentDataContainer[], PersistentDataContainer[]> TAG_CONTAINER_ARRAY =
            new PrimitivePersistentDataType<>(PersistentDataContainer[].class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    /** A type stored as itself. */
    final class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        PrimitivePersistentDataType(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public T toPrimitive(T complex, PersistentDataAdapterContext context) {
            return complex;
        }

        @Override
        public T fromPrimitive(T primitive, PersistentDataAdapterContext context) {
            return primitive;
        }
    }
}
