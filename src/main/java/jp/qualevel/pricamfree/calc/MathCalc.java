package jp.qualevel.pricamfree.calc;

public class MathCalc
{
	public static float[] RotateCoordinates(float[] xy,float[] imageXY,double rotate){
	    // Rotates xy about the pivot imageXY by rotate degrees, counter-clockwise in a y-up frame.
	    // Example: point (2,1), pivot (1,1), 90 degrees gives (1,2).
	    float [] bxy={xy[0]-imageXY[0],xy[1]-imageXY[1]};
	    float[] cxy={0,0};
		cxy[0]=(float) (bxy[0]*Math.cos(Math.PI*rotate/180)-bxy[1]*Math.sin(Math.PI*rotate/180));
		cxy[1]=(float) (bxy[0]*Math.sin(Math.PI*rotate/180)+bxy[1]*Math.cos(Math.PI*rotate/180));
		return new float[] {cxy[0]+imageXY[0],cxy[1]+imageXY[1]};
	}
	
	/**
	 * 線との距離を計算する
	 * @param x1 始点
	 * @param y1 始点
	 * @param x2 終点
	 * @param y2 終点
	 * @param x0 対象点
	 * @param y0 対象点
	 * @return 距離
	 */
	public static double point_to_line(
			double x1,
			double y1,
			double x2,
			double y2,
			double x0,
			double y0,
			boolean Segment
	){
		double a,b,c;
		
		// 垂直な線はx方向の距離を返す
		if(x2-x1 == 0.0){
			return Math.abs(x0-x1);
		}
		
		// The line is rewritten as a*x + b*y + c = 0 with b = -1. A vertical line is handled
		// above, because a division by zero would happen here otherwise.
		a = (y2-y1)/(x2-x1);
		b = -1.0;
		c = (y1*x2-y2*x1)/(x2-x1);
		
		return p_line_2(a,b,c,x0,y0,Segment);
	}

	/**
	 * 2次元から直線と点の距離を算出する
	 * Dist = a * x + b * y + c
	 */
	static double p_line_2(double a,double b,double c,double x0,double y0,boolean Segment)
	{
		// When Segment is true the absolute distance is returned. When it is false the result is
		// signed, and its sign says which side of the line the point lies on.
		if(Segment){
			return (Math.abs( a * x0 + b * y0 + c ))/
				( Math.sqrt( a * a + b * b ) );
		}else{
			return (a * x0 + b * y0 + c )/
				( Math.sqrt( a * a + b * b ) );
		}
	}

	/*
	 * 3次元から直線と点の距離を算出する
	 * 距離公式を参考にRam,Myu,Nyuから
	 * Dist = Abs(  Tx( (x0-x1)*Ram+(y0-y1)*Myu+(z0-z1)*Nyu ) )
	 */
	static double p_line_3(
			double x0, double y0, double z0,
			double ram, double myu, double nyu,
			double x1, double y1, double z1)
	{
		// t is the projection of the offset onto (ram, myu, nyu). This direction must be a unit
		// vector, or the Pythagorean step below gives a wrong value. Math.abs keeps rounding from
		// producing the square root of a small negative number.
		double t = ( (x0-x1) * ram + (y0-y1) * myu + (z0-z1) * nyu );
		return Math.sqrt( Math.abs( (x0-x1)*(x0-x1)+(y0-y1)*(y0-y1) + (z0-z1)*(z0-z1) - t*t ) );
	}
}
