/*
 * Recycles a fixed pool of StreamRender-backed elements through three queues: free ones in
 * mUnusedQueue, filled frames waiting in mQueue, and frames handed out for display in
 * mRenderQueue. onFrameAvaliable moves an element from free to waiting, render moves it to in-use,
 * and releaseFrame returns it to free.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

class RenderQueue {

    private static final String TAG = RenderQueue.class.getSimpleName();
    /**
     * With a pool of one, a new frame is dropped whenever the single element is waiting or being
     * displayed.
     */
    private static final int SIZE = 1;

    static class RenderElement {
        public long frameIndex = -1;
        public StreamRender render = new StreamRender();
    }

    private final ConcurrentLinkedQueue<RenderElement>
                                mUnusedQueue= new ConcurrentLinkedQueue<>(),
                                mRenderQueue= new ConcurrentLinkedQueue<>(),
                                mQueue= new ConcurrentLinkedQueue<>();

    RenderQueue(){
        for(int i = 0; i < SIZE; i++) {
            mUnusedQueue.add(new RenderElement());
        }
    }

    int size(){
        return mQueue.size();
    }

    /**
     * clear runs first so every element is back in mUnusedQueue, the only queue iterated here and
     * in releaseResource.
     */
    void init(int width, int height, Render.RenderInfo renderInfo){
        clear();
        RenderElement element;
        Iterator<RenderElement> iterator = mUnusedQueue.iterator();
        while (iterator.hasNext()){
            element = iterator.next();
            element.frameIndex = -1;
            element.render.initFrameBuffer(width, height, renderInfo);
        }
    }

    void releaseResource(){
        clear();
        RenderElement element;
        Iterator<RenderElement> iterator = mUnusedQueue.iterator();
        while (iterator.hasNext()){
            element = iterator.next();
            element.frameIndex = -1;
            element.render.release();
        }
    }

    RenderElement render() {
        RenderElement element = mQueue.poll();
        if (element == null) return null;
        mRenderQueue.add(element);
        return element;
    }

    /**
     * Each call frees the oldest element handed out by render, so calls are meant to pair one to
     * one with non-null render results.
     */
    void releaseFrame() {
        RenderElement element = mRenderQueue.poll();
        if (element != null) {
            mUnusedQueue.add(element);
        }
    }

    void onFrameAvaliable(long frameIndex, int textureId, boolean hasSps, boolean isLeft, boolean isLast, LoadingRender loadingRender){
        RenderElement element = mUnusedQueue.poll();
        if (element == null){
            return;
        }
        element.frameIndex = frameIndex;
        element.render.render(textureId, hasSps, isLeft, isLast, loadingRender);
        mQueue.add(element);
    }

    void clear(){
        mUnusedQueue.addAll(mRenderQueue);
        mUnusedQueue.addAll(mQueue);
        mRenderQueue.clear();
        mQueue.clear();
    }
}
