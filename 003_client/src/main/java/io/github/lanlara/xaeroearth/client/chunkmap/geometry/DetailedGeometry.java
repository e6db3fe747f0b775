/*
 * Holds baked terrain geometry either as compact quads (four 32-byte vertices per face after a
 * 32-byte little-endian header) or as a legacy KuiNativeMesh of triangles, and lets callers
 * measure, split and release it. encode writes the compact form, and decode and decodeOwned read
 * either form, validating compact headers and rewriting leaf cutout thresholds in the payload.
 * Opaque vertices lead the buffer, so every opaque scan walks only the first opaque vertices.
 * partition and partitionSolid split faces into stationary and live layers by a BitSet of face
 * indices, and assembleOnCpu expands quads into triangles. Each instance owns native memory or a
 * mesh, which close releases once.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.geometry;

import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.AnimatedAtlas;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.system.MemoryUtil;

public final class DetailedGeometry implements AutoCloseable {
    /**
     * QUADS and KUI are the tag int that starts a header and tells compact data from legacy data;
     * HEADER is the byte size of the eight ints that header writes.
     */
    private static final int QUADS=1363432005, KUI=1296651585, HEADER=32;
    /**
     * Splits a quad into triangles 0-1-2 and 2-3-0, which share the 0-2 diagonal.
     */
    private static final int[] INDICES={0,1,2,2,3,0};
    /**
     * Bytes per vertex: x, y and z floats at 0, 4 and 8, u and v floats at 16 and 20, a packed
     * short at 26 and a material byte at 31.
     */
    public static final int STRIDE=32;
    /**
     * Non-null only for legacy geometry, where quads is null.
     */
    private final KuiNativeMesh old;
    private final ByteBuffer quads;
    /**
     * The native block close frees; the same as quads except after decodeOwned, where it is the
     * whole buffer including its header.
     */
    private final ByteBuffer allocation;
    /**
     * vertices counts all vertices; opaque counts the leading opaque ones, both multiples of 4 in
     * compact form.
     */
    private final int vertices, opaque;
    private final float minY, maxY;
    /**
     * Cache for bounds(); concurrent first calls may each compute it, but they store equal values.
     */
    private volatile Bounds bounds;
    private boolean closed;

    private DetailedGeometry(KuiNativeMesh old, ByteBuffer quads, int vertices, int opaque, float minY, float maxY){
        this(old,quads,quads,vertices,opaque,minY,maxY);
    }

    private DetailedGeometry(KuiNativeMesh old, ByteBuffer quads, ByteBuffer allocation, int vertices, int opaque, float minY, float maxY){
        this.old=old;this.quads=quads;this.vertices=vertices;this.opaque=opaque;this.allocation=allocation;this.minY=minY;this.maxY=maxY;
    }

    /**
     * Writes a QUADS header with the mesh counts and Y range, then copies the vertex bytes
     * unchanged after it.
     */
    public static byte[] encode(KuiChunkMeshBaker.Mesh faces){
        ByteBuffer input=faces.vertices();
        ByteBuffer out=ByteBuffer.allocate(HEADER+input.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        header(out,QUADS,faces.vertexCount(),faces.opaque().count(),faces.minY(),faces.maxY());
        return out.put(input).array();
    }

    public static DetailedGeometry decode(byte[] data) throws IOException{return decode(ByteBuffer.wrap(data));}

    public static DetailedGeometry decode(ByteBuffer data) throws IOException{
        // slice starts offsets at the caller's position and defaults to big-endian, so the order
        // must be set before the header ints are read.
        ByteBuffer input=data.slice().order(ByteOrder.LITTLE_ENDIAN);
        if(input.remaining()<HEADER)throw new IOException("Truncated Earth terrain geometry");
        // Any other tag means the bytes are legacy data, so the read is rewound and the whole
        // input, tag included, goes to KuiNativeMesh.
        if(input.getInt()!=QUADS){
            input.position(0);
            byte[] encoded=new byte[input.remaining()];
            input.get(encoded);
            KuiNativeMesh old=KuiNativeMesh.decode(encoded);
            return new DetailedGeometry(old,null,old.vertexCount(),old.opaque().count(),old.minY(),old.maxY());
        }
        Header header=readCompactHeader(input);
        // Copies the payload into native memory; Math.max keeps the requested size nonzero when
        // there are no vertices.
        ByteBuffer quads=MemoryUtil.memAlloc(Math.max(1,input.remaining())).order(ByteOrder.nativeOrder());
        try{
            quads.put(input).flip();
            preserveLeafCoverage(quads,header.opaque());
            return new DetailedGeometry(null,quads,header.vertices(),header.opaque(),header.minY(),header.maxY());
        }catch(RuntimeException|Error failure){
            MemoryUtil.memFree(quads);
            throw failure;
        }
    }

    /// Takes ownership of the supplied direct allocation without copying compact geometry.
    public static DetailedGeometry decodeOwned(ByteBuffer data) throws IOException{
        // The result aliases the allocation and close frees it, so the caller must not free or
        // reuse data afterwards.
        if(!data.isDirect()||data.position()!=0)throw new IllegalArgumentException("Owned geometry requires a position-zero native allocation");
        ByteBuffer input=data.slice().order(ByteOrder.LITTLE_ENDIAN);
        if(input.remaining()<HEADER)throw new IOException("Truncated Earth terrain geometry");
        if(input.getInt()!=QUADS){
            // The legacy path decodes into a separate mesh, which is why the owned allocation can
            // be freed at once.
            DetailedGeometry decoded=decode(data);
            MemoryUtil.memFree(data);
            return decoded;
        }
        Header h=readCompactHeader(input);
        // The quads view aliases the payload after the header without copying, so the leaf rewrite
        // changes the caller's memory.
        ByteBuffer quads=input.slice().order(ByteOrder.nativeOrder());
        preserveLeafCoverage(quads,h.opaque());
        return new DetailedGeometry(null,quads,data,h.vertices(),h.opaque(),h.minY(),h.maxY());
    }

    private record Header(int vertices,int opaque,float minY,float maxY){}
    /**
     * Expects the tag already consumed; reads a version that must be 1, then counts, Y range,
     * stride and a reserved zero.
     */
    private static Header readCompactHeader(ByteBuffer input)throws IOException{
        if(input.getInt()!=1)throw new IOException("Unsupported Earth face format");
        int vertices=input.getInt(),opaque=input.getInt();
        float minY=input.getFloat(),maxY=input.getFloat();
        // The payload must fill exactly vertices*STRIDE bytes; for example 8 vertices need 256
        // remaining bytes, and one byte more or less is rejected.
        if(input.getInt()!=STRIDE||input.getInt()!=0||vertices<0||vertices%4!=0||opaque<0||opaque>vertices||opaque%4!=0||input.remaining()!=(long)vertices*STRIDE||!Float.isFinite(minY)||!Float.isFinite(maxY)||minY>maxY)throw new IOException("Invalid Earth face ranges");
        return new Header(vertices,opaque,minY,maxY);
    }

    // Opaque leaf quads get their cutout threshold clamped down to LEAF_CUTOUT.
    private static final int SKY_AND_CUTOUT=26, MATERIAL_BYTE=31, QUAD_BYTES=128, LEAF_CUTOUT=26;
    /**
     * Walks opaque quads 128 bytes at a time, reading the cutoff from the first corner and
     * rewriting all four corners.
     */
    private static void preserveLeafCoverage(ByteBuffer faces, int opaqueVertices){
        for(int face=0;face<opaqueVertices*STRIDE;face+=QUAD_BYTES){
            int first=Short.toUnsignedInt(faces.getShort(face+SKY_AND_CUTOUT));
            // Bits 4 to 11 of the short at byte 26 hold the cutoff; bits 0 to 3 and 12 to 15 are
            // kept apart from it.
            int cutoff=(first>>>4)&0xff;
            if(cutoff<=LEAF_CUTOUT)continue;
            int material=0;
            // Joins the four corners' byte 31 into one little-endian int, corner 0 in the low
            // byte.
            for(int corner=0;corner<4;corner++)material|=Byte.toUnsignedInt(faces.get(face+corner*STRIDE+MATERIAL_BYTE))<<(corner*8);
            // A zero or odd material is skipped; otherwise (material>>>1)-1 is the index passed to
            // Block.m_49803_.
            if(material==0||(material&1)!=0)continue;
            BlockState state=Block.m_49803_((material>>>1)-1);
            if(!(state.m_60734_() instanceof LeavesBlock)&&!state.m_204336_(BlockTags.f_13035_))continue;
            for(int corner=0;corner<4;corner++){
                int offset=face+corner*STRIDE+SKY_AND_CUTOUT;
                int light=Short.toUnsignedInt(faces.getShort(offset));
                // Mask 0xf00f keeps the outer bits; for example 0x0FF5 has cutoff 255 and becomes
                // 0x0005 | 0x01A0 = 0x01A5.
                faces.putShort(offset,(short)((light&0xf00f)|(LEAF_CUTOUT<<4)));
            }
        }
    }

    public boolean compact(){
        return quads!=null;
    }

    public long bytes(){
        return (long)vertices*STRIDE;
    }

    public int triangleVertices(){
        // Compact quads become two triangles each, so 8 vertices give 12; legacy counts are
        // already triangle vertices.
        return compact()?vertices/4*6:vertices;
    }

    public int opaqueTrianglesSize(){
        return compact()?opaque/4*6:opaque;
    }

    public float minY(){
        return minY;
    }

    public float maxY(){
        return maxY;
    }

    public ByteBuffer quads(){
        // A new read-only view per call, so callers' positions never interfere and writes through
        // it are rejected.
        return quads.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }

    public KuiNativeMesh oldMesh(){
        return old;
    }

    public record Bounds(float minX,float minY,float minZ,float maxX,float maxY,float maxZ){}

    public Bounds bounds(){
        Bounds found=bounds;
        if(found!=null)return found;
        // Empty geometry is given all-zero bounds instead of infinities.
        if(vertices==0)return bounds=new Bounds(0,0,0,0,0,0);
        ByteBuffer data=compact()?quads():old.vertices();
        float minX=Float.POSITIVE_INFINITY,minY=Float.POSITIVE_INFINITY,minZ=Float.POSITIVE_INFINITY;
        float maxX=Float.NEGATIVE_INFINITY,maxY=Float.NEGATIVE_INFINITY,maxZ=Float.NEGATIVE_INFINITY;
        for(int vertex=0;vertex<vertices;vertex++){
            int offset=vertex*STRIDE;
            float x=data.getFloat(offset),y=data.getFloat(offset+4),z=data.getFloat(offset+8);
            // Throws on NaN or infinite coordinates, so a bad vertex fails here and no box is
            // cached.
            if(!Float.isFinite(x)||!Float.isFinite(y)||!Float.isFinite(z))throw new IllegalArgumentException("Non-finite Earth terrain vertex");
            minX=Math.min(minX,x);minY=Math.min(minY,y);minZ=Math.min(minZ,z);
            maxX=Math.max(maxX,x);maxY=Math.max(maxY,y);maxZ=Math.max(maxZ,z);
        }
        return bounds=new Bounds(minX,minY,minZ,maxX,maxY,maxZ);
    }

    public BitSet animatedOpaqueFaces(AnimatedAtlas atlas){
        return animatedOpaqueFaces(atlas,false);
    }

    public boolean hasAnimatedOpaqueFaces(AnimatedAtlas atlas){
        // Stops at the first overlapping face instead of scanning the rest.
        return !animatedOpaqueFaces(atlas,true).isEmpty();
    }

    public Bounds animatedOpaqueBounds(AnimatedAtlas atlas){
        return animatedOpaqueBounds(animatedOpaqueFaces(atlas));
    }

    public Bounds animatedOpaqueBounds(BitSet animated){
        if(animated.isEmpty())return null;
        // Faces are four-vertex quads in compact form and three-vertex triangles in legacy form;
        // bit indices are face indices.
        int corners=compact()?4:3;
        ByteBuffer data=compact()?quads():old.vertices();
        float minX=Float.POSITIVE_INFINITY,minY=Float.POSITIVE_INFINITY,minZ=Float.POSITIVE_INFINITY;
        float maxX=Float.NEGATIVE_INFINITY,maxY=Float.NEGATIVE_INFINITY,maxZ=Float.NEGATIVE_INFINITY;
        for(int face=animated.nextSetBit(0);face>=0;face=animated.nextSetBit(face+1))
            for(int corner=0;corner<corners;corner++){
                // For example, quad face 2 corner 1 reads vertex 9 at byte 288.
                int offset=(face*corners+corner)*STRIDE;
                float x=data.getFloat(offset),y=data.getFloat(offset+4),z=data.getFloat(offset+8);
                if(!Float.isFinite(x)||!Float.isFinite(y)||!Float.isFinite(z))throw new IllegalArgumentException("Non-finite Earth terrain vertex");
                minX=Math.min(minX,x);minY=Math.min(minY,y);minZ=Math.min(minZ,z);
                maxX=Math.max(maxX,x);maxY=Math.max(maxY,y);maxZ=Math.max(maxZ,z);
            }
        return new Bounds(minX,minY,minZ,maxX,maxY,maxZ);
    }

    /// Marks opaque faces whose UV bounds overlap an animated atlas region. Non-opaque vertices are not examined.
    private BitSet animatedOpaqueFaces(AnimatedAtlas atlas,boolean stopAfterFirst){
        int corners=compact()?4:3;
        // Sized for the opaque faces, since only they get bits.
        BitSet animated=new BitSet(opaque/corners);
        if(atlas.isEmpty())return animated;
        ByteBuffer data=compact()?quads():old.vertices();
        for(int first=0;first<opaque;first+=corners){
            float minU=Float.POSITIVE_INFINITY,minV=Float.POSITIVE_INFINITY,maxU=Float.NEGATIVE_INFINITY,maxV=Float.NEGATIVE_INFINITY;
            for(int corner=0;corner<corners;corner++){
                int offset=(first+corner)*STRIDE;
                float u=data.getFloat(offset+16),v=data.getFloat(offset+20);
                // Builds the face's UV rectangle from its corners, which is then tested against
                // the atlas.
                minU=Math.min(minU,u);minV=Math.min(minV,v);maxU=Math.max(maxU,u);maxV=Math.max(maxV,v);
            }
            if(atlas.overlaps(minU,minV,maxU,maxV)){
                animated.set(first/corners);
                if(stopAfterFirst)return animated;
            }
        }
        return animated;
    }

    /**
     * Either layer may be null when it has no vertices, so close checks each.
     */
    public record Layers(DetailedGeometry stationary,DetailedGeometry live)implements AutoCloseable{
        public void close(){
            if(stationary!=null)stationary.close();
            if(live!=null)live.close();
        }
    }

    public Layers partition(AnimatedAtlas atlas)throws IOException { return partition(animatedOpaqueFaces(atlas)); }

    public Layers partitionSolid()throws IOException{
        int corners=compact()?4:3;
        // Marks faces whose first corner has a nonzero cutoff; those go to the live layer and
        // zero-cutoff faces stay stationary.
        BitSet cutouts=new BitSet(opaque/corners);
        ByteBuffer data=compact()?quads():old.vertices();
        for(int first=0;first<opaque;first+=corners){
            int skyAndCutoff=Short.toUnsignedInt(data.getShort(first*STRIDE+SKY_AND_CUTOUT));
            if(((skyAndCutoff>>>4)&0xff)!=0)cutouts.set(first/corners);
        }
        return partition(cutouts);
    }

    /// Returns the block-state ids referenced by the opaque compact quads, or null for legacy geometry.
    public BitSet solidMaterialStates(){
        if(!compact())return null;
        BitSet result=new BitSet();
        ByteBuffer data=quads();
        int states=Block.f_49791_.m_183450_();
        // Steps one 128-byte quad at a time over the opaque range; material 0 yields -1 and
        // out-of-range indices are dropped.
        for(int face=0;face<opaque*STRIDE;face+=QUAD_BYTES){
            int material=0;
            for(int corner=0;corner<4;corner++)material|=Byte.toUnsignedInt(data.get(face+corner*STRIDE+MATERIAL_BYTE))<<(corner*8);
            int state=(material>>>1)-1;
            if(state>=0&&state<states)result.set(state);
        }
        return result;
    }

    /**
     * When one side is empty this instance is returned as the other layer; otherwise both are
     * copied and this instance is closed, so it must not be used afterwards.
     */
    public Layers partition(BitSet animated)throws IOException{
        int corners=compact()?4:3;
        // For example with 12 opaque of 20 quad vertices and one bit set: live opaque 4,
        // stationary 8, live 4+8=12, since all non-opaque vertices go live.
        int liveOpaque=animated.cardinality()*corners, stationaryVertices=opaque-liveOpaque, liveVertices=liveOpaque+vertices-opaque;
        if(stationaryVertices==0)return new Layers(null,this);
        if(liveVertices==0)return new Layers(this,null);
        ByteBuffer source=compact()?quads():old.vertices();
        DetailedGeometry stationary=null,live=null;
        try{
            stationary=partitionPart(source,animated,corners,false,stationaryVertices,stationaryVertices);
            // The live layer keeps its opaque faces first, then the non-opaque tail.
            live=partitionPart(source,animated,corners,true,liveVertices,liveOpaque);
        }catch(IOException|RuntimeException|Error failure){
            if(stationary!=null)stationary.close();
            if(live!=null)live.close();
            throw failure;
        }
        close(); // Both layers hold their own copies; the original allocation is no longer needed.
        return new Layers(stationary,live);
    }

    private DetailedGeometry partitionPart(ByteBuffer source,BitSet animated,int corners,boolean live,int count,int opaqueCount)throws IOException{
        // multiplyExact throws instead of wrapping when the byte size overflows an int.
        int length=Math.multiplyExact(count,STRIDE);
        // Compact geometry is copied into a native allocation; legacy geometry into a heap buffer with a header.
        ByteBuffer output=compact()?MemoryUtil.memAlloc(Math.max(1,length)).order(ByteOrder.nativeOrder()):ByteBuffer.allocate(Math.addExact(HEADER,length)).order(ByteOrder.LITTLE_ENDIAN);
        try{
            if(!compact())header(output,KUI,count,opaqueCount,minY,maxY);
            int faces=opaque/corners,faceBytes=corners*STRIDE;
            int end;
            // Copies runs of consecutive faces on the wanted side; with 5 faces and bits {1,2},
            // live copies 1-2, stationary copies 0 and then 3-4, and bits at or beyond the face
            // count are ignored.
            for(int first=live?animated.nextSetBit(0):animated.nextClearBit(0);first>=0&&first<faces;first=live?animated.nextSetBit(end):animated.nextClearBit(end)){
                int next=live?animated.nextClearBit(first):animated.nextSetBit(first);
                end=next<0?faces:Math.min(faces,next);
                // Absolute bulk put leaves the source's position alone, so the position is
                // advanced by hand on the next line.
                output.put(output.position(),source,first*faceBytes,(end-first)*faceBytes);
                output.position(output.position()+(end-first)*faceBytes);
            }
            // Appends every non-opaque vertex after the opaque faces, keeping opaque vertices
            // first.
            if(live&&vertices>opaque)output.put(source.slice(opaque*STRIDE,(vertices-opaque)*STRIDE));
            output.flip();
            if(!compact()){
                // The heap buffer already carries a KUI header, so KuiNativeMesh can decode it as
                // a whole.
                KuiNativeMesh mesh=KuiNativeMesh.decode(output.array());
                return new DetailedGeometry(mesh,null,count,opaqueCount,minY,maxY);
            }
            return new DetailedGeometry(null,output,count,opaqueCount,minY,maxY);
        }catch(IOException|RuntimeException|Error failure){
            if(compact())MemoryUtil.memFree(output);
            throw failure;
        }
    }

    /**
     * Reads quads directly, so it needs compact geometry; 2 quads give 12 vertices in 32+384
     * bytes.
     */
    public KuiNativeMesh assembleOnCpu()throws IOException{
        int count=triangleVertices();ByteBuffer out=ByteBuffer.allocate(HEADER+count*STRIDE).order(ByteOrder.LITTLE_ENDIAN);
        header(out,KUI,count,opaqueTrianglesSize(),minY,maxY);
        for(int base=0;base<vertices;base+=4)for(int index:INDICES)out.put(sourceSlice((base+index)*STRIDE));
        return KuiNativeMesh.decode(out.array());
    }

    /**
     * A 32-byte view of one vertex; put copies it without moving quads' position.
     */
    private ByteBuffer sourceSlice(int offset){return quads.slice(offset,STRIDE);}

    /**
     * Writes tag, version 1, counts, Y range, stride and a zero, the order readCompactHeader
     * checks.
     */
    private static void header(ByteBuffer output,int kind,int count,int opaque,float min,float max){
        output.putInt(kind).putInt(1).putInt(count).putInt(opaque).putFloat(min).putFloat(max).putInt(STRIDE).putInt(0);
    }
    /**
     * Synchronized and guarded by closed, so repeat or concurrent calls never free twice.
     */
    public synchronized void close(){if(closed)return; closed=true; if(old!=null)old.close(); else MemoryUtil.memFree(allocation);}
}
