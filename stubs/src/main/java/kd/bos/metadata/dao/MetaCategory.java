/*
 * Stand-in for the platform: the kinds of design metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {

    Entity
}
