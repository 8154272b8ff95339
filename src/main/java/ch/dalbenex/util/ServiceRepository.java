/*
 * Keeps a registry of service objects keyed by interface class, with a shared instance from
 * getDefault. Each registration replaces the persistent multimap field with the map returned by
 * put, and every public method holds the object's lock. Lookups all go through getAllServices,
 * which casts the stored set to the requested type without a check; getServiceOrNull and
 * getService then pick one element from that set.
 */
package ch.dalbenex.util;

import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.immutable.IImmutableUnOrderedSet;
import ch.dalbenex.util.collection.persistent.IPersistentMultiMapUnOrdered;
import ch.dalbenex.util.collection.persistent.PersistentCollections;

import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ServiceRepository {

	public ServiceRepository() {
	}

	private static final ServiceRepository DEFAULT = new ServiceRepository();
	/**
	 * Never mutated in place: each put returns a new map that becomes the field's value, so one
	 * interface can hold several services.
	 */
	private IPersistentMultiMapUnOrdered<Class<?>, Object> fFactoryMap = PersistentCollections.emptyMultiMapUnOrdered();

	public synchronized <T > void registerService(final Class<T> interface_, final T service) {
		checkIsInterface(interface_, service);
		fFactoryMap = fFactoryMap.put(interface_, service);
	}

	/**
	 * Rejects registration under a concrete class, even when the service is an instance of it.
	 */
	private static void checkIsInterface(final Class<?> interface_, final Object service) {
		Assert.assertTrue("You need to register the factory by its interface! " + interface_ + " / " + service, interface_.isInterface());
	}

	/**
	 * The raw parameter types allow any pairing, so the instance check below runs at run time and
	 * keeps castSet's unchecked cast sound.
	 */
	public synchronized void registerServiceUnsafe(final Class<?> interface_, final Object service) {
		checkIsInterface(interface_, service);
		Assert.assertTrue("Service does not implement its interface! " + service.getClass().getName() + "/" + interface_.getName(),
				interface_.isInstance(service));
		fFactoryMap = fFactoryMap.put(interface_, service);
	}

	@CheckForNull
	public synchronized <T > T getServiceOrNull(final Class<T> interface_) {
		IImmutableUnOrderedSet<T> services = getAllServices(interface_);
		if (services.isEmpty()) {
			return null;
		}
		return CollectionUtil.first(services);
	}

	public synchronized <T > IImmutableUnOrderedSet<T> getAllServices(final Class<T> interface_) {
		return castSet(fFactoryMap.get(interface_));
	}

	@SuppressWarnings("unchecked")
	private static <T > IImmutableUnOrderedSet<T> castSet(final IImmutableUnOrderedSet<?> set) {
		return ( IImmutableUnOrderedSet<T> ) set;
	}

	/**
	 * Same lookup as getServiceOrNull, but a null result becomes an exception naming the
	 * interface.
	 */
	public synchronized <T > T getService(final Class<T> interface_) throws NoSuchElementException {
		T service = getServiceOrNull(interface_);
		if (service == null) {
			throw new NoSuchElementException("Service " + interface_.getCanonicalName());
		}
		return service;
	}

	public static ServiceRepository getDefault() {
		return DEFAULT;
	}

}
