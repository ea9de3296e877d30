// Stand-in for the Paper API (io.papermc.paper.datacomponent.DataComponentType): a typed item component.
package io.papermc.paper.datacomponent;

public final class DataComponentType<T> {
}
