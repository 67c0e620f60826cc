/*
 * Creates, updates, deletes and looks up PropertyKey entities through JPA. Every method obtains an
 * EntityManager from DatabaseLoginDialog.initEntityManager for the METIS unit and closes it before
 * returning, so each write runs in its own transaction and entities returned by the finders come
 * back detached. Lookups use the named queries declared on PropertyKey, plus JPQL for counting and
 * for paging through all keys.
 */
package com.talleto.metis.db.controller;

import com.talleto.metis.DatabaseLoginDialog;
import com.talleto.metis.db.PropertyKey;
import com.talleto.metis.exception.db.NonexistentEntityException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;

public class PropertyKeyJpaController {

    /**
     * Each method here calls this once and closes the result in a finally block.
     */
    public EntityManager getEntityManager() {
        return DatabaseLoginDialog.initEntityManager("METIS");
    }

    public void create(PropertyKey propertyKey) {
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            em.persist(propertyKey);
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public void edit(PropertyKey propertyKey) throws NonexistentEntityException, Exception {
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            // The merged, managed copy is assigned only to the local variable; the caller's object
            // stays detached.
            propertyKey = em.merge(propertyKey);
            em.getTransaction().commit();
        } catch (Exception ex) {
            String msg = ex.getLocalizedMessage();
            // Only a failure without a message is checked against the database; if the key can no
            // longer be found a NonexistentEntityException replaces it, otherwise the original
            // exception is rethrown.
            if (msg == null || msg.length() == 0) {
                Long id = propertyKey.getId();
                if (findPropertyKey(id) == null) {
                    throw new NonexistentEntityException("The propertyKey with id " + id + " no longer exists.");
                }
            }
            throw ex;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public void destroy(Long id) throws NonexistentEntityException {
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            PropertyKey propertyKey;
            try {
                propertyKey = em.getReference(PropertyKey.class, id);
                // JPA may defer EntityNotFoundException until a reference is first used, so
                // reading the id inside this try surfaces a missing row here instead of at remove.
                propertyKey.getId();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The propertyKey with id " + id + " no longer exists.", enfe);
            }
            em.remove(propertyKey);
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public List<PropertyKey> findPropertyKeyEntities() {
        return findPropertyKeyEntities(true, -1, -1);
    }

    /**
     * For example maxResults 10 and firstResult 20 skip the first 20 rows and return at most the
     * next 10.
     */
    public List<PropertyKey> findPropertyKeyEntities(int maxResults, int firstResult) {
        return findPropertyKeyEntities(false, maxResults, firstResult);
    }

    public PropertyKey findPropertyKeyByNameAndDesc(String name, String description) {
        PropertyKey property = null;
        EntityManager em = getEntityManager();
        Query namedQuery = em.createNamedQuery(PropertyKey.FIND_BY_NAME_AND_DESC);
        try {
            // No match returns null; more than one match or a database error is thrown.
            property = (PropertyKey) namedQuery.setParameter("name", name).setParameter("description", description).getSingleResult();
        } catch (javax.persistence.NoResultException ex) {
            return null;
        } finally {
            em.close();
        }
        return property;
    }

    public List<PropertyKey> findPropertyKeyByName(String name) {
        List<PropertyKey> keys = null;
        EntityManager em = getEntityManager();
        Query namedQuery = em.createNamedQuery(PropertyKey.FIND_BY_NAME);
        try {
            // An empty list means no match, while null means the query itself threw.
            keys = (List<PropertyKey>) namedQuery.setParameter("name", name).getResultList();
        } catch (Exception ex) {
            return null;
        } finally {
            em.close();
        }
        return keys;
    }

    public List<PropertyKey> findPropertyKeyByDescription(String description) {
        List<PropertyKey> keys = null;
        EntityManager em = getEntityManager();
        Query namedQuery = em.createNamedQuery(PropertyKey.FIND_BY_DESC);
        try {
            // As with the name lookup, an empty list means no match and null means the query
            // failed.
            keys = (List<PropertyKey>) namedQuery.setParameter("description", description).getResultList();
        } catch (Exception ex) {
            return null;
        } finally {
            em.close();
        }
        return keys;
    }

    public PropertyKey findPropertyKey(Long id) {
        EntityManager em = getEntityManager();
        try {
            return em.find(PropertyKey.class, id);
        } finally {
            em.close();
        }
    }

    public int getPropertyKeyCount() {
        EntityManager em = getEntityManager();
        try {
            javax.persistence.Query q = em.createQuery("select count(o) from PropertyKey as o");
            // A JPQL count yields a Long, narrowed to int here.
            return ((Long) q.getSingleResult()).intValue();
        } finally {
            em.close();
        }
    }

    private List<PropertyKey> findPropertyKeyEntities(boolean all, int maxResults, int firstResult) {
        EntityManager em = getEntityManager();
        try {
            javax.persistence.Query query = em.createQuery("select object(o) from PropertyKey as o");
            // When all is true the -1 arguments are never applied, so every PropertyKey row is
            // returned.
            if (!all) {
                query.setMaxResults(maxResults);
                query.setFirstResult(firstResult);
            }
            return query.getResultList();
        } finally {
            em.close();
        }
    }
}
