package collections;

/**
 * Keys are kept sorted in the first count slots; removed entries keep their key but hold DELETED
 * until gc compacts them.
 */
public class SparseObjectArray implements Cloneable {

	private static final Object DELETED = new Object(); // Значение удалённого элемента.
	private int count;
	private boolean garbage = false; // Признак наличия удалённых элементов, требующих сжатия массива.
	private int[] keys;
	private Object[] values;

	public SparseObjectArray() {
		this(10);
	}

	public SparseObjectArray(final int initialCapacity) {
		if (initialCapacity == 0) {
			keys = ContainerHelpers.EMPTY_INTS;
			values = ContainerHelpers.EMPTY_OBJECTS;
		} else {
			final int size = ContainerHelpers.idealIntArraySize(initialCapacity);
			keys = new int[size];
			values = new Object[size];
		}
	}

	/**
	 * Compacts live entries to the front in order, so sorted keys stay sorted; afterwards count
	 * equals the number of live entries.
	 */
	private void gc() {
		int n = count;
		int o = 0;
		final int[] keys = this.keys;
		final Object[] values = this.values;
		for (int i = 0; i < n; i++) {
			final Object val = values[i];
			if (val != DELETED) { // Элементы со значением DELETED пропускаем.
				if (i != o) { // Перемещаем если некоторые элементы стоят не на своём месте, например: DELETED.
					keys[o] = keys[i];
					values[o] = val;
					// Only vacated slots are nulled; slots past the new count keep their keys but
					// those are never read because binarySearch is bounded by count.
					values[i] = null; // Очищаем ссылку дабы предотвратить утежение памяти.
				}
				o++;
			}
		}
		garbage = false;
		count = o;
	}

	/**
	 * Fast path for ascending keys: no search or shifting, just a write at the end.
	 */
	public void append(final int key, final Object value) { // Добавляет элемент в конец массива. Если вставляемый ключ меньше или равен последнему ключу массива, вместо этого вызывается метод put.
		final int size = count;
		// A key not above the last one would break sort order, so it goes through put instead.
		if ((size != 0) && (key <= keys[size - 1])) { // Метод put является защитой от ошибок в случае если ключь меньше или равен последнему ключю массива.
			put(key, value);
			return;
		}
		// Compaction only runs when the array is full, so freed slots are reused before growing.
		if (garbage && (size >= keys.length)) // Проводим сборку всегда когда в этом есть необходимость.
			gc();
		if (count >= keys.length) { // Расширяем массив в том случае если в нём не достаточно места.
			// Capacity is rounded by idealIntArraySize; the copy takes whole arrays because count
			// may equal their length.
			final int s = ContainerHelpers.idealIntArraySize(count + 1);
			final int[] nkeys = new int[s];
			final Object[] nvalues = new Object[s];
			System.arraycopy(keys, 0, nkeys, 0, keys.length);
			System.arraycopy(values, 0, nvalues, 0, values.length);
			keys = nkeys;
			values = nvalues;
		}
		keys[count] = key;
		values[count] = value;
		count++;
	}

	public void clear() { // Полностью очищает массив, обнуляя ссылки на значения.
		final int n = count;
		final Object[] values = this.values;
		for (int i = 0; i < n; i++) { // Обходим в цикле массив дабы очистить все ссылки значений.
			values[i] = null;
		}
		count = 0;
		garbage = false;
	}

	@Override
	public SparseObjectArray clone() {
		SparseObjectArray w = null;
		try {
			w = (SparseObjectArray) super.clone();
			w.keys = keys.clone();
			w.values = values.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
		return w;
	}

	/**
	 * Returns null both for a missing key and for a key stored with a null value.
	 */
	public Object get(final int key) {
		return getOrDefault(key, null);
	}

	public Object getOrDefault(final int key, final Object valueIfKeyNotFound) {
		final int index = ContainerHelpers.binarySearch(keys, count, key);
		// A DELETED slot still holds its key, so a hit there must be treated as absent.
		if ((index < 0) || (values[index] == DELETED))
			return valueIfKeyNotFound;
		return values[index];
	}

	/**
	 * Compares by identity, not equals; the returned index is valid only after the gc done here.
	 */
	public int indexOfValue(final Object value) {
		if (garbage)
			gc();
		for (int i = 0; i < count; i++) {
			if (values[i] == value)
				return i;
		}
		return -1;
	}

	/**
	 * Index is a position among live entries, valid from 0 to size() - 1; gc runs first so
	 * positions skip removed entries.
	 */
	public int keyAt(final int index) {
		if (garbage)
			gc();
		return keys[index];
	}

	public void put(final int key, final Object value) {
		int i = ContainerHelpers.binarySearch(keys, count, key);
		if (i >= 0)
			values[i] = value;
		else {
			// binarySearch returns the complement of the insertion point when the key is absent.
			i = ~i;
			// Reusing a DELETED slot at the insertion point keeps order without shifting anything.
			if ((i < count) && (values[i] == DELETED)) { // Если элемент по данному индексу удалён, занимаем его место.
				keys[i] = key;
				values[i] = value;
				return;
			}
			if (garbage && (count >= keys.length)) {
				gc();
				// gc moves entries, so the insertion point found before it is stale and must be
				// searched again.
				i = ~ContainerHelpers.binarySearch(keys, count, key);
			}
			final int n = count;
			if (n >= keys.length) { // Расширяем массив так как его ёмкость не достаточна для сохранения в нём всех элементов.
				final int s = ContainerHelpers.idealIntArraySize(n + 1);
				final int[] nkeys = new int[s];
				final Object[] nvalues = new Object[s];
				System.arraycopy(keys, 0, nkeys, 0, keys.length);
				System.arraycopy(values, 0, nvalues, 0, values.length);
				keys = nkeys;
				values = nvalues;
			}
			// Number of entries at or after the insertion point that move one slot right, e.g.
			// count 5 and i 2 shifts 3 entries.
			final int n2 = count - i;
			if (n2 != 0) { // Мувим существующие значения в позицию за целью, так как новое сохранится перед ними.
				System.arraycopy(keys, i, keys, i + 1, n2);
				System.arraycopy(values, i, values, i + 1, count - i);
			}
			keys[i] = key; // Сохраняем новый ключь на отведённом месте.
			values[i] = value;
			count++;
		}
	}

	/**
	 * Compacts first so the result counts only live entries.
	 */
	public int size() {
		if (garbage)
			gc();
		return count;
	}

	public Object valueAt(final int index) {
		if (garbage)
			gc();
		return values[index];
	}

	@Override
	public String toString() {
		if (size() <= 0) {
			return "{}";
		}
		// About 28 chars per entry is only a starting capacity; the builder grows as needed.
		final StringBuilder buffer = new StringBuilder(count * 28);
		buffer.append('{');
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			final int key = keyAt(i);
			buffer.append(key);
			buffer.append('=');
			final Object value = valueAt(i);
			// A value that is this map itself is printed as a marker to avoid endless recursion.
			if (value != this) {
				buffer.append(value);
			} else {
				buffer.append("(this Map)");
			}
		}
		buffer.append('}');
		return buffer.toString();
	}
}
