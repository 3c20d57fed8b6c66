/*
 * Gathers the set pixels of a BitMatrix around a starting rectangle, and can reduce a set of
 * points to their rounded centre. scanColorZone scans the rectangle, then, while set pixels lie on
 * a border, asks getIncreaseRect for a step-wide strip beyond that border, scans it, and lets the
 * strip's set pixels decide which borders to push next. getIncreaseRect enlarges the caller's Rect
 * in place, so after a scan that Rect spans the whole explored area. The wTh and hTh limits stop
 * growth along an axis once the Rect reaches them.
 */
package com.google.zxing.qrcode.detector;

import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * 对图片进行处理的类
 */

public class ImgProcess {

    /**返回该点集的中心点。*/
    public static Point computePointsCenter(List<Point> points){
        // Sums the coordinates, divides by the count, then rounds each with Math.rint, which sends
        // halves to the even integer; e.g. (0,0), (1,0), (2,1) sum to (3,1), divide to (1, 0.33)
        // and round to (1,0). A null or empty list yields (0,0).
        Point ret=new Point(0,0);
        if(points!=null && points.size()>0){
            for(Point cp:points){
                ret.x+=cp.x;
                ret.y+=cp.y;
            }
            ret.x/=points.size();
            ret.y/=points.size();
            
            ret.x=Math.rint(ret.x);
            ret.y=Math.rint(ret.y);
        }
        return ret;
    }
    //方向，0：不再增加，即是原来的矩形, 上:1, 下:2, 左:3, 右 :4
    public static void getIncreaseRect(Rect old, Rect ret, int direction, int step, int width, int height){
        // Direction 0 copies old into ret. Directions 1 to 4 put into ret the strip just outside
        // old on that side, and grow old by the same amount. Only ret is clamped afterwards, so
        // old grows by the full step downward and rightward.
        if(direction==0){//获取原来的矩形
            ret.x=old.x;
            ret.y=old.y;
            ret.width=old.width;
            ret.height=old.height;
        }else if(direction==1){//上
            // A strip that would reach or cross row 0 is shortened to end at row 0: old.y 3 with
            // step 5 gives step 3, a strip of height 3 from row 0, and old.y becomes 0; with old.y
            // already 0 the strip has height 0.
            step=old.y-step<=0?old.y:step;
            
            ret.x=old.x;
            ret.y=old.y-step;
            ret.height=step;
            ret.width=old.width;

            old.y-=step;
            old.height+=step;
        }else if(direction==2){//下
            ret.x=old.x;
            ret.y=old.y+old.height;
            ret.height=step;
            ret.width=old.width;

            old.height+=step;
        }else if(direction==3){//左
            // A leftward strip may not pass column 0, as an upward one may not pass row 0.
            step=old.x-step<=0?old.x:step;

            ret.x=old.x-step;
            ret.y=old.y;
            ret.height=old.height;
            ret.width=step;

            old.x-=step;
            old.width+=step;
        }else if(direction==4){//右
            ret.x=old.x+old.width;
            ret.y=old.y;
            ret.height=old.height;
            ret.width=step;
            
            old.width+=step;
        }
        // Clamps the strip's origin into the image, then trims a strip that runs past the right or
        // bottom edge; e.g. width 100, ret.x 95 and ret.width 10 give 105 > 100, so ret.width
        // becomes 100-1-95 = 4.
        ret.x=Math.min(ret.x, width-1);
        ret.x=Math.max(ret.x, 0);
        
        ret.y=Math.min(ret.y, height-1);
        ret.y=Math.max(ret.y, 0);
        if(ret.x+ret.width>width)
            ret.width=width-1-ret.x;
        if(ret.y+ret.height>height)
            ret.height=height-1-ret.y;
    }
    
    //扫描颜色点
    public static List<Point> scanColorZone(BitMatrix matrix, Rect rect, int wTh, int hTh, int step){
        // Set pixels in scan order: the starting rectangle first, then each strip as it is added.
        List<Point> ret=new ArrayList<Point>();
        
        boolean edgeUp = false;
        boolean edgeDown = false;
        boolean edgeLeft = false;
        boolean edgeRight = false;
        
        //原始像素图的高宽
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        
        // tmpRect is reused for every region scanned; direction 0 copies rect into it clamped to
        // the image, leaving rect unchanged for this first scan.
        Rect tmpRect = new Rect();
        getIncreaseRect(rect,tmpRect,0,step,width,height);
        int x = tmpRect.x;
        int y = tmpRect.y;
        int x2 = tmpRect.x+tmpRect.width;
        int y2 = tmpRect.y+tmpRect.height;
        
        //坐标x横向，坐标y纵向，笛卡尔坐标系
        for(int j=y;j<y2;j++){
            for(int i=x;i<x2;i++){
                if(matrix.get(i, j)){//等于1为黑点，等于0为白点
                    //检查边线是否存在
                    if(!edgeUp && j==y){//上边边界
                        edgeUp = true;
                    }
                    if(!edgeLeft && i==x){//左边边界
                        edgeLeft = true;
                    }
                    if(!edgeDown && j==y2-1){//下边边界
                        edgeDown = true;
                    }
                    if(!edgeRight && i==x2-1 ){//右边边界
                        edgeRight = true;
                    }
                    
                    ret.add(new Point(i, j));
                }
            }
        }
        
        // The caps are checked against rect, not the clamped tmpRect, so once rect.height reaches
        // hTh no vertical growth is asked for, and likewise for width with wTh.
        if(rect.height>=hTh){
            edgeUp = edgeDown = false;
        }
        if(rect.width>=wTh){
            edgeLeft = edgeRight = false;
        }
        
        // Each pass tries up, down, left, right in that order, and each strip is placed against
        // rect as already grown earlier in the same pass; the loop ends only when a pass leaves
        // all four flags false.
        while (edgeUp || edgeDown || edgeLeft || edgeRight) {

            //一、向上扫描
            if (edgeUp) {
                // This call also moves rect.y up and adds the step to rect.height before the strip
                // is scanned.
                getIncreaseRect(rect,tmpRect,1,step,width,height);
                x = tmpRect.x;
                y = tmpRect.y;
                x2 = tmpRect.x+tmpRect.width;
                y2 = tmpRect.y+tmpRect.height;
                edgeUp = false;
                
                for (int j = y; j < y2; j++) {
                    for (int i = x; i < x2; i++) {
                        if (matrix.get(i, j)) {// 等于1为黑点，等于0为白点
                            // 检查边线是否存在
                            if (!edgeUp && j == y && j!=0) {
                                edgeUp = true;
                            }
                            if (!edgeLeft && i == x && i!=0) {
                                edgeLeft = true;
                            }
                            if (!edgeRight && i == x2 - 1) {
                                edgeRight = true;
                            }

                            ret.add(new Point(i, j));
                        }
                    }
                }
                
                if(rect.height>=hTh){
                    edgeUp = edgeDown = false;
                }
                if(rect.width>=wTh){
                    edgeLeft = edgeRight = false;
                }
            }

            //二、向下扫描边框，获得二维码图片最大高度
            if (edgeDown) {
                // getIncreaseRect adds the full step to rect.height here even when the strip
                // itself is trimmed at the image bottom.
                getIncreaseRect(rect,tmpRect,2,step,width,height);
                x = tmpRect.x;
                y = tmpRect.y;
                x2 = tmpRect.x+tmpRect.width;
                y2 = tmpRect.y+tmpRect.height;
                edgeDown = false;

                for (int j = y; j < y2; j++) {
                    for (int i = x; i < x2; i++) {
                        if (matrix.get(i, j)) {// 等于1为黑点，等于0为白点
                            // 检查边线是否存在
                            if (!edgeLeft && i == x) {
                                edgeLeft = true;
                            }
                            if (!edgeRight && i == x2 - 1) {
                                edgeRight = true;
                            }
                            if (!edgeDown && j == y2-1 ) {
                                edgeDown = true;
                            }
                            
                            ret.add(new Point(i, j));
                        }
                    }
                }
                
                if(rect.height>=hTh){
                    edgeUp = edgeDown = false;
                }
                if(rect.width>=wTh){
                    edgeLeft = edgeRight = false;
                }
            }

            //三、向左扫描边框，获得二维码图片最大宽度
            if (edgeLeft) {
                // At column 0 getIncreaseRect returns a zero-width strip, so the loops below visit
                // nothing and edgeLeft stays false; that is how leftward growth stops at the image
                // edge.
                getIncreaseRect(rect,tmpRect,3,step,width,height);
                x = tmpRect.x;
                y = tmpRect.y;
                x2 = tmpRect.x+tmpRect.width;
                y2 = tmpRect.y+tmpRect.height;
                edgeLeft = false;

                for (int j = y; j < y2; j++) {
                    for (int i = x; i < x2; i++) {
                        if (matrix.get(i, j)) {// 等于1为黑点，等于0为白点
                            // 检查边线是否存在
                            if (!edgeLeft && i==x) {
                                edgeLeft = true;
                            }
                            if (!edgeUp && j == y) {
                                edgeUp = true;
                            }
                            if (!edgeDown && j == y2-1 ) {
                                edgeDown = true;
                            }
                            ret.add(new Point(i, j));
                        }
                    }
                }
                
                if(rect.height>=hTh){
                    edgeUp = edgeDown = false;
                }
                if(rect.width>=wTh){
                    edgeLeft = edgeRight = false;
                }
            }

            //四、向右扫描边框，获得二维码图片最大宽度
            if (edgeRight) {
                // As with the downward strip, rect.width grows by the full step even when the
                // strip is trimmed at the right edge.
                getIncreaseRect(rect,tmpRect,4,step,width,height);
                x = tmpRect.x;
                y = tmpRect.y;
                x2 = tmpRect.x+tmpRect.width;
                y2 = tmpRect.y+tmpRect.height;
                edgeRight = false;

                for (int j = y; j < y2; j++) {
                    for (int i = x; i < x2; i++) {
                        if (matrix.get(i, j)) {// 等于1为黑点，等于0为白点
                            // 检查边线是否存在
                            if (!edgeUp && j == y) {
                                edgeUp = true;
                            }
                            if (!edgeRight && i == x2-1 ) {
                                edgeRight = true;
                            }
                            if (!edgeDown && j == y2-1 ) {
                                edgeDown = true;
                            }
                            ret.add(new Point(i, j));
                        }
                    }
                }
                
                if(rect.height>=hTh){
                    edgeUp = edgeDown = false;
                }
                if(rect.width>=wTh){
                    edgeLeft = edgeRight = false;
                }
            }
        }
        // rect now covers the whole grown area, and the list holds the set pixels of the starting
        // rectangle and of every strip.
        return ret;
    }
}
