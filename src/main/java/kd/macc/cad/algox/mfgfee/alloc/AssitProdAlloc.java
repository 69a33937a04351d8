package kd.macc.cad.algox.mfgfee.alloc;

// Only the class is used (BasicProdAlloc names it for its logger), so it has no members.
public class AssitProdAlloc {
}
