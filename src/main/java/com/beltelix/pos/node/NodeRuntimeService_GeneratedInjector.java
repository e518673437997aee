/*
 * Single method that takes a NodeRuntimeService so its injected fields can be filled.
 */
package com.beltelix.pos.node;

public interface NodeRuntimeService_GeneratedInjector {
  void injectNodeRuntimeService(NodeRuntimeService nodeRuntimeService);
}
