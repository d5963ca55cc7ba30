// Stand-in for the Realm 0.87 RealmObject: the base class of objects the in-memory Realm stores.
package io.realm;

public abstract class RealmObject {
}
