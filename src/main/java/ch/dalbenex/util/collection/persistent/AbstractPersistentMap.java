package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.IIdentificator;
import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.collection.IEntryIterator;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * Base of the {@link IPersistentMap}s: holds the identificator of the keys and compares maps by their entries.
 */
@Immutable
public abstract class AbstractPersistentMap<K, V, I extends IIdentificator<? super K>> implements IPersistentMap<K, V> {

   private static final long serialVersionUID = 1L;

   protected final I fIdentificator;

   protected AbstractPersistentMap(final I identificator) {
      fIdentificator = identificator;
   }

   @Override
   public I getKeyIdentificator() {
      return fIdentificator;
   }

   /**
    * Equal to another {@link IPersistentMap} with the same keys, each mapped to an equal value.
    */
   @Override
   @SuppressWarnings("unchecked")
   public boolean equals(@CheckForNull final Object other) {
      if (other == this) {
         return true;
      }
      if (!(other instanceof IPersistentMap)) {
         return false;
      }
      final IPersistentMap<K, V> otherMap = (IPersistentMap<K, V>) other;
      if (size() != otherMap.size()) {
         return false;
      }
      final IEntryIterator<K, V> entries = iterator();
      while (entries.next()) {
         final K key = entries.getCurrentKey();
         final V value = entries.getCurrentValue();
         if (!ObjectUtil.objectEquals(value, otherMap.get(key)) || (value == null && !otherMap.containsKey(key))) {
            return false;
         }
      }
      return true;
   }

   /**
    * The sum of the entries' hash codes, an entry's being its key's hash code xor its value's, as in {@link java.util.Map}.
    */
   @Override
   public int hashCode() {
      int hashCode = 0;
      final IEntryIterator<K, V> entries = iterator();
      while (entries.next()) {
         final K key = entries.getCurrentKey();
         final V value = entries.getCurrentValue();
         hashCode += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
      }
      return hashCode;
   }

   @Override
   public String toString() {
      final StringBuilder result = new StringBuilder("{");
      final IEntryIterator<K, V> entries = iterator();
      String separator = "";
      while (entries.next()) {
         result.append(separator).append(entries.getCurrentKey()).append('=').append(entries.getCurrentValue());
         separator = ", ";
      }
      return result.append('}').toString();
   }
}
