// Stand-in for androidx.collection's SimpleArrayMap storage as the files reach it: key and value
// of entry i sit at array[2i] and array[2i+1].
package collection;

public class DataBuffer {
    public Object[] array = new Object[8];
    public int size;

    public void put(Object key, Object value) {
        if (array.length < (size + 1) * 2) array = java.util.Arrays.copyOf(array, array.length * 2);
        array[size * 2] = key;
        array[size * 2 + 1] = value;
        size++;
    }

    public Object removeAt(int index) {
        Object value = array[index * 2 + 1];
        System.arraycopy(array, (index + 1) * 2, array, index * 2, (size - index - 1) * 2);
        size--;
        array[size * 2] = null;
        array[size * 2 + 1] = null;
        return value;
    }
}
